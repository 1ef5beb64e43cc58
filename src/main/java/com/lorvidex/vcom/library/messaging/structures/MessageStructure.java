package com.lorvidex.vcom.library.messaging.structures;

import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 
 * @Description MessageStructure is the basic form of communication. Every 
 * packet that moves from VCOM Client to VCOM Server contains at least the 
 * values in a single MessageStructure.
 *
 */
public class MessageStructure {
	/**
	 * The parsing constructor reads the header as id (short), detail (short), size (int), 8 bytes
	 * little-endian.
	 */
	protected NetworkMessageID messageId;
	protected short messageDetail;
	protected int messageSize;
	protected byte[] messageData;
	
	public NetworkMessageID getMessageId() {
		return messageId;
	}

	public void setMessageId(NetworkMessageID messageId) {
		this.messageId = messageId;
	}

	public short getMessageDetail() {
		return messageDetail;
	}

	public void setMessageDetail(short messageDetail) {
		this.messageDetail = messageDetail;
	}

	public int getMessageSize() {
		return messageSize;
	}

	public void setMessageSize(int messageSize) {
		this.messageSize = messageSize;
	}

	public byte[] getMessageData() {
		return messageData;
	}

	public void setMessageData(byte[] messageData) {
		this.messageData = messageData;
	}

	/** The header size for every legacy message. */
	public static final int HEADER_SIZE = 8;
	
	/**
	 * Leaves messageId null; set it before toByteBuffer(), which dereferences it.
	 */
	public MessageStructure(){}
	
	/**
	 * 
	 * @Description Constructor for the MessageStructure class. Generates a 
	 * MessageStructure with the provided parameters.
	 * @param messageId The NetworkMessageID which this message is tied to.
	 * @param msgDetail The message detail for the associated message ID.
	 * @param msgSize The size of the provided data.
	 * @param messageData A byte array that is the message data.
	 */
	public MessageStructure(NetworkMessageID messageId, short msgDetail, int msgSize, byte[] messageData)
	{
		// The data array is kept by reference, and msgSize is stored as given without checking it
		// against messageData.
		this.messageId = messageId;
		this.messageDetail = msgDetail;
		this.messageSize = msgSize;
		this.messageData = messageData;
	}
	
	/**
	 * byteBuffer must hold at least HEADER_SIZE bytes or the reads throw BufferUnderflowException.
	 * When headerOnly is false, every byte after the header becomes messageData regardless of the
	 * size read; when it is true, messageData stays null.
	 */
	public MessageStructure(boolean headerOnly, byte[] byteBuffer)
	{
		// Now parse the message.
		ByteBuffer netbuf = ByteBuffer.wrap(byteBuffer);
		netbuf.order(ByteOrder.LITTLE_ENDIAN);

		this.messageId = NetworkMessageID.get(netbuf.getShort());
		this.messageDetail = netbuf.getShort();
		this.messageSize = netbuf.getInt();

		if (!headerOnly)
		{
			messageData = new byte[netbuf.remaining()];
			netbuf.get(messageData);
		}
	}
	
	/**
	 * 
	 * @Description Returns the value of this MessageStructure in a byte array.
	 * @return The value of this MessageStructure in a byte array.
	 */
	public byte[] toByteBuffer()
	{
		// Null data yields an 8-byte array.
		int nBytesSize = HEADER_SIZE;
		if (messageData != null)
			nBytesSize += messageData.length;
			
		ByteBuffer netbuf = ByteBuffer.allocate(nBytesSize);
		netbuf.order(ByteOrder.LITTLE_ENDIAN);
		
		netbuf.putShort((short) this.messageId.getValue());
		netbuf.putShort(this.messageDetail);
		netbuf.putInt(this.messageSize);

		if (messageData != null)
			netbuf.put(messageData);
		
		return netbuf.array();
	}
}
