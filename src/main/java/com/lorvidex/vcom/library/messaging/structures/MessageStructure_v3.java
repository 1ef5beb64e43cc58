package com.lorvidex.vcom.library.messaging.structures;

import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 
 * @Description MessageStructure_v3 is the basic form of communication. 
 * Every packet that moves from VCOM Client to VCOM Server will contain 
 * the values in this class.
 */
public class MessageStructure_v3 extends MessageStructure {
	/**
	 * Header is start marker (4), size (4), reserved1 (2), reserved2 (2), id (2), detail (2) = 16
	 * bytes little-endian, followed by data and a 4-byte stop marker; HEADER_SIZE (20) counts both.
	 */
	protected int messageStartMarker;
	
	public int getMessageStartMarker() {
		return messageStartMarker;
	}

	public void setMessageStartMarker(int messageStartMarker) {
		this.messageStartMarker = messageStartMarker;
	}

	protected int messageStopMarker;
	
	protected short messageReserved1;
	
	protected short messageReserved2;
	
	/** Start integer header tag (4 bytes) */
	public static final int MESSAGE_START_MARKER = 0xFF00AA55;
	/** Stop integer header tag (4 bytes) */
	public static final int MESSAGE_STOP_MARKER = 0x55AA00FF;
	/** The header size for this legacy message. (20) */
	public static final int HEADER_SIZE = 20;
	/** The footer size for this legacy message. (4) */
	public static final int FOOTER_SIZE = 4; // One int stop-marker
	
	/**
	 * 
	 * @Description Constructor for the MessageStructure_v3 class. Generates a 
	 * MessageStructure_v3 with the provided parameters and default header/footer 
	 * values.
	 * @param messageId The NetworkMessageID which this message is tied to.
	 * @param msgDetail The message detail for the associated message ID.
	 * @param msgSize The size of the provided data.
	 * @param messageData A byte array that is the message data.
	 */
	
	public MessageStructure_v3(NetworkMessageID messageId, short msgDetail, int msgSize, byte[] messageData)
	{
		super(messageId, msgDetail, msgSize, messageData);
		this.messageStartMarker = MESSAGE_START_MARKER;
		this.messageStopMarker = MESSAGE_STOP_MARKER;
		this.messageReserved1 = 0;
		this.messageReserved2 = 0;
		int nBytesSize = 0;
		if (messageData != null)
			nBytesSize = messageData.length;
		// The msgSize argument is replaced. Size counts header, data and footer, so 10 data bytes
		// give 30.
		this.messageSize = nBytesSize + HEADER_SIZE;
	}
	
	/**
	 * 
	 * @Description Constructor for the MessageStructure_v3 class. Generates a 
	 * MessageStructure_v3 from the provided byte array.
	 * @param headerOnly Indicates whether the provided data is the header data only, 
	 * or if additional message data is contained in the provided data 
	 * buffer.
	 * @param byteBuffer The byte array containing all of the data necessary to 
	 * create this MessageStructure_v3.
	 */
	public MessageStructure_v3(boolean headerOnly, byte[] byteBuffer)
	{
		ByteBuffer netbuf = ByteBuffer.wrap(byteBuffer);
		netbuf.order(ByteOrder.LITTLE_ENDIAN);
		
		this.messageStartMarker = netbuf.getInt();		
		this.messageSize = netbuf.getInt();
		this.messageReserved1 = netbuf.getShort();
		this.messageReserved2 = netbuf.getShort();
		// Masking treats the id as unsigned 0-65535 before lookup.
		this.messageId = NetworkMessageID.get(netbuf.getShort() & 0xFFFF);
		this.messageDetail = netbuf.getShort();

		if (!headerOnly)
		{
			// Data is everything between the 20-byte header and the last 4 bytes, so a 34-byte
			// buffer yields 10 bytes, unchecked against messageSize. A 20-byte buffer throws
			// NegativeArraySizeException.
			messageData = new byte[netbuf.remaining() - FOOTER_SIZE]; // The last int is the stop marker.
			netbuf.get(messageData);
		}
		else
		{
			((Buffer) netbuf).position(netbuf.limit() - FOOTER_SIZE); // Jump to stop marker.
		}
		// Both branches read the stop marker from the final 4 bytes. Markers are stored but not
		// compared with the constants here.
		this.messageStopMarker = netbuf.getInt();
	}
	
	/**
	 * 
	 * @Description Returns the value of this MessageStructure_v3 in a byte array.
	 * @return The value of this MessageStructure_v3 in a byte array.
	 */
	@Override
	public byte[] toByteBuffer()
	{
		int nBytesSize = HEADER_SIZE;
		if (messageData != null)
			nBytesSize += messageData.length;
			
		ByteBuffer netbuf = ByteBuffer.allocate(nBytesSize);
		netbuf.order(ByteOrder.LITTLE_ENDIAN);
		
		// Field order must match the parsing constructor.
		netbuf.putInt(messageStartMarker);
		netbuf.putInt(this.messageSize);
		netbuf.putShort(messageReserved1);
		netbuf.putShort(messageReserved2);
		// The cast keeps the low 16 bits, matching the unsigned read when parsing.
		netbuf.putShort((short)this.messageId.getValue());
		netbuf.putShort(this.messageDetail);

		if (messageData != null)
			netbuf.put(messageData);
		
		netbuf.putInt(messageStopMarker);
		
		return netbuf.array();
	}
}
