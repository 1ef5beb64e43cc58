package com.lorvidex.vcom.library.types;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorConfiguration;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/*
 This class lists message structures and codes of the messaging protocol
 */
public class LorlelioMessages
{
	//Charset for fixed-length character arrays
	public static final String DEFAULT_CHARSET = "UTF-16LE";  

	//Max expected lengths of fixed-length arrays
	public static final int MAX_LABEL_DESCRIPTOR_SIZE = 20;
	public static final int MAX_MESSAGE_SIZE = 200000;
	
	//Cut the string at the first null character, if any
	public static String truncateToNull(String s)
	{
		// indexOf(0) searches for the character '\0'. A string without one, including an empty
		// string, is returned unchanged, and a null argument throws NullPointerException.
		int nullIndex = s.indexOf(0);
		if(nullIndex != -1)
		{
			return(s.substring(0, nullIndex));
		}
		return(s);
	}
	
	//------------------------------------------------------------------------------------------------------------------------------

	//Management messages	
	public static class ServerStatusResponse
	{
		//Message Structure Fields
		protected int uiServerAudioReceiveCumulativePacketsReceived;
		protected int uiServerAudioReceiveCumulativePacketsLost;
		protected byte[] ucReserved = new byte[8];

		public int getUiServerAudioReceiveCumulativePacketsReceived()
		{
			return(uiServerAudioReceiveCumulativePacketsReceived);
		}

		public int getUiServerAudioReceiveCumulativePacketsLost()
		{
			return(uiServerAudioReceiveCumulativePacketsLost);
		}
	
		
		//Construct the message object by parsing incoming ByteBuffer
		public ServerStatusResponse(ByteBuffer wrappedData)
		{
			// The byte order is not set here, so the caller must configure the buffer before
			// parsing. The message is 16 bytes: two ints followed by 8 reserved bytes.
			this.uiServerAudioReceiveCumulativePacketsReceived = wrappedData.getInt();
			this.uiServerAudioReceiveCumulativePacketsLost = wrappedData.getInt();
			// The reserved bytes are read only to move the buffer position past the whole
			// structure.
			wrappedData.get(this.ucReserved);
		}

	}		

	public class AdminServerStatusRequest
	{
		//Message Structure Fields
		byte[] ucReserved = new byte[16];

	}

	public enum ExecuteStatus
	{
		UNKNOWN((byte)0xFF),
		NO_EXECUTE((byte)0x00),
		EXECUTE_WITH_NO_PARAMETERS((byte)0x01),
		EXECUTE_AND_PASS_LOCAL_PATH((byte)0x02);

		private final byte value;

		ExecuteStatus(byte value)
		{
		    this.value = value;
		}
		
		private static final HashMap<Byte, ExecuteStatus> mapping = new HashMap<Byte, ExecuteStatus>();

		static 
		{
			for (ExecuteStatus s : values())
			{
				// Each constant needs a distinct byte value, because a duplicate would silently
				// replace the earlier entry in the lookup map.
				mapping.put(s.value, s);
			}
		}
		
		public static ExecuteStatus get(byte val)
		{
			//Return unknown if not found 
			ExecuteStatus status = mapping.get(val);
			// Never returns null: any byte without a matching constant gives UNKNOWN and logs a
			// debug warning.
			if(status==null)
			{
				Debug.outputDebugMessage("Warning: unknown ExecuteStatus");
				status = ExecuteStatus.UNKNOWN;
			}
			return(status);
		}
	}


	//------------------------------------------------------------------------------------------------------------------------------
	//Logic Input Messages

	public class LogicInputStateChange
	{
		boolean[] bLogicInputState = new boolean[2]; 

	}

	//------------------------------------------------------------------------------------------------------------------------------
	//Selector Messages

	public static class SelectorAssignmentRequest
	{
		//Message Structure Fields
		private SelectorConfiguration selectorConfiguration;
		
		//Constructor
		public SelectorAssignmentRequest(SelectorConfiguration selectorConfiguration)
		{
			this.selectorConfiguration = selectorConfiguration;
		}

		//Methods to generate the raw network data for the request
		public final byte[] toByteArray() 
		{
			return(selectorConfiguration.toByteArray());
		}
		
	}
	
	public static class DialSequenceRequest
	{
		//Message Structure Fields
		private short siLabelId;
		private String dialSequence;
		
		//Constructor
		public DialSequenceRequest(short siLabelId, String dialSequence)
		{
			this.siLabelId = siLabelId;
			this.dialSequence = dialSequence;
		}
		
		//Methods to generate the raw network data for the request
		public final byte[] toByteArray() throws UnsupportedEncodingException 
		{
			// The request is 102 bytes: a 2-byte little-endian label id followed by a fixed
			// 100-byte dial string area.
			ByteBuffer dataBuffer =  ByteBuffer.allocate(102);
			dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			dataBuffer.putShort(siLabelId);

			//Zero out the dialstring area
			ByteBuffer dialstringBuffer =  ByteBuffer.allocate(100);
			// The dial sequence is encoded as UTF-16LE, which writes no byte order mark and uses
			// two bytes per character, so the 100-byte area holds up to 50 such characters. A
			// longer string throws BufferOverflowException, and a null sequence throws
			// NullPointerException. For example, "123" fills 6 bytes and leaves 94 zero bytes
			// after it.
			dialstringBuffer.put(dialSequence.getBytes(DEFAULT_CHARSET));
			
			// All 100 bytes are copied whatever the string length, so the trailing zeros act as
			// null padding. truncateToNull strips that padding when such a field is decoded.
			dataBuffer.put(dialstringBuffer.array());
			
			return(dataBuffer.array());

		}		
	}
		
	//------------------------------------------------------------------------------------------------------------------------------
	//Control Panel Messages

	public class ControlPanelSelectorVolumeChange
	{
		short siLabelId;
		short siVolumeDelta;

	}
	
	//------------------------------------------------------------------------------------------------------------------------------
	//Audio Level Messages

	public static class ClientVoiceActivityDetection
	{
		//Message Structure Fields
		private boolean bVoiceActivity;
		
		//Constructor
		public ClientVoiceActivityDetection(boolean bVoiceActivity)
		{
			this.bVoiceActivity = bVoiceActivity;
			
		}
		
		//Methods to get and set the voice activity
		public boolean isVoiceActivity() 
		{
			return bVoiceActivity;
		}

		public void setVoiceActivity(boolean bVoiceActivity) 
		{
			this.bVoiceActivity = bVoiceActivity;
		}

		//Methods to generate the raw network data for the request
		public final byte[] toByteArray() 
		{
			ByteBuffer dataBuffer =  ByteBuffer.allocate(sizeOf());
			dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			// A single byte, 0x01 for activity and 0x00 for none, so the byte order setting has no
			// effect here.
			dataBuffer.put(bVoiceActivity?(byte)0x01:(byte)0x00);
			
			return(dataBuffer.array());

		}
		
		public final int sizeOf()
		{
			return(1);
		}

	}
	
		
	//------------------------------------------------------------------------------------------------------------------------------
	//Ios Messages

	public class SelectorChangeMessage
	{
		short siLabelId;
		
	}


		
	//------------------------------------------------------------------------------------------------------------------------------
	//Status Messages
	
	public static enum tSelectorStatusIndication
	{
		/**
		 * Declaration order is significant, because SelectorStatusIndication maps the wire values
		 * 0, 1 and 2 to these constants by index.
		 */
		DEVICE_SIGNAL_INDICATION,
		LABEL_IN_USE_INDICATION,
		TRUNK_BUSY_INDICATION
	}
	
	public static class SelectorStatusIndication
	{
		short siLabelId;
		tSelectorStatusIndication status;
		boolean bState;
		
		public short getSiLabelId() {
			return siLabelId;
		}

		public tSelectorStatusIndication getStatus() {
			return status;
		}

		public boolean getBState() {
			return bState;
		}

		//Constructor from inbound data
		public SelectorStatusIndication(ByteBuffer wrappedData)
		{
			this.siLabelId = wrappedData.getShort();
			// Two bytes after the label id are read and discarded so that the status integer is
			// read from the next position. The message is 9 bytes in all (2 + 2 + 4 + 1).
			wrappedData.getShort();
			
			//convert from integer to enum
			int iStatus = wrappedData.getInt();
			// The wire integer is used as an index into the enum's declaration order, so
			// tSelectorStatusIndication must keep its constants in wire order. A negative value or
			// one of 3 or more throws ArrayIndexOutOfBoundsException.
			this.status = tSelectorStatusIndication.values()[iStatus];
			
			// Only a byte of exactly 1 means true, and any other value, including other nonzero
			// values, gives false.
			this.bState = wrappedData.get()==1?true:false;
		}

				
	}

	
	//------------------------------------------------------------------------------------------------------------------------------
	//TALK leader messages
	
	public static class ReleaseRemoteTalkRequest
	{
		
		public short getSiClientIndex() {
			return siClientIndex;
		}

		public short getSiLabelId() {
			return siLabelId;
		}

		public SelectorType getUcLabelType() {
			return ucLabelType;
		}

		//Message Structure Fields
		short siClientIndex;
		short siLabelId;
		SelectorType ucLabelType;
		
		//Constructor
		public ReleaseRemoteTalkRequest(short siClientIndex, short siLabelId, SelectorType ucLabelType)
		{
			this.siClientIndex = siClientIndex;
			this.siLabelId = siLabelId;
			this.ucLabelType = ucLabelType;
			
		}

		//Constructor from inbound data
		public ReleaseRemoteTalkRequest(ByteBuffer wrappedData)
		{
			this.siClientIndex = wrappedData.getShort();
			this.siLabelId = wrappedData.getShort();
			// The inbound constructor reads 5 bytes, in the byte order already set on the caller's
			// buffer.
			this.ucLabelType = SelectorType.get(wrappedData.get());
			
		}
		
		//Methods to generate the raw network data for the request
		public final byte[] toByteArray() 
		{
			// Six bytes are allocated but only five are written (2 + 2 + 1), so the last byte is
			// always zero.
			ByteBuffer dataBuffer =  ByteBuffer.allocate(6);
			dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			dataBuffer.putShort(siClientIndex);
			dataBuffer.putShort(siLabelId);
			dataBuffer.put(ucLabelType.toByte());
			return(dataBuffer.array());

		}
		
	}
	
	//------------------------------------------------------------------------------------------------------------------------------
	//Label config messages
	public static class LabelListRequest
	{
		//Message Structure Fields
		private LabelDetail labelDetail;
		
		//Constructor
		public LabelListRequest(LabelInfo.SystemType systemType, byte systemIndex, byte labelCategory)
		{
			labelDetail = new LabelDetail(systemType, systemIndex, labelCategory);
		}

		//Methods to generate the raw network data for the request
		public final byte[] toByteArray() 
		{
			return(labelDetail.toByteArray());

		}
		
	}
	
	//------------------------------------------------------------------------------------------------------------------------------
	//Call Control Messages

	public static class DialDisconnRequest
	{
		//Message Structure Fields
		short siLabelId;
		
		//Constructor
		public DialDisconnRequest(short siLabelId)
		{
			this.siLabelId = siLabelId;
		}

		//Methods to generate the raw network data for the request
		public final byte[] toByteArray() 
		{
			ByteBuffer dataBuffer =  ByteBuffer.allocate(2);
			dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			dataBuffer.putShort(siLabelId);
			return(dataBuffer.array());

		}
	}

	
	public static class DisconnectRequest
	{
		//Message Structure Fields
		short siLabelId;
		short siDisconnectState;
		
		//Constructor
		public DisconnectRequest(short siLabelId, short siDisconnectState)
		{
			this.siLabelId = siLabelId;
			this.siDisconnectState = siDisconnectState;
			
		}

		//Methods to generate the raw network data for the request
		public final byte[] toByteArray() 
		{
			ByteBuffer dataBuffer =  ByteBuffer.allocate(4);
			dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			dataBuffer.putShort(siLabelId);
			dataBuffer.putShort(siDisconnectState);
			return(dataBuffer.array());

		}
	}
	
	public enum LoginResponseCode
	{
		UNKNOWN((byte)0xFF),
		LOGIN_SUCCESSFUL((byte)0x00),
		LOGIN_REJECTED_FOR_UNKNOWN_USER((byte)0x01),
		LOGIN_REJECTED_FOR_DUPLICATE_LOGIN((byte)0x02),
		LOGIN_REJECTED_FOR_INCOMPATIBLE_VERSION((byte)0x03),
		LOGIN_REJECTED_FOR_CLIENT_SUSPENSION((byte)0x04),
		LOGIN_REJECTED_FOR_INCORRECT_CLIENT_TYPE((byte)0x05),
		LOGIN_REJECTED_FOR_NO_ADMIN_PRIVELEGES((byte)0x06),
		LOGIN_REJECTED_FOR_INSUFFICENT_LICENSES((byte)0x07),
		LOGIN_REJECTED_FOR_CLIENT_DATE_TIME_DISCREPENCY((byte)0x08);

		private final byte value;

		LoginResponseCode(byte value)
		{
		    this.value = value;
		}
		
		private static final HashMap<Byte, LoginResponseCode> mapping = new HashMap<Byte, LoginResponseCode>();

		static 
		{
			for (LoginResponseCode l : values())
			{
				mapping.put(l.value, l);
			}
		}
		
		public static LoginResponseCode get(byte val)
		{
			//Return unknown if not found 
			LoginResponseCode code = mapping.get(val);
			// An unrecognised response byte gives UNKNOWN and a debug warning rather than null, so
			// callers can switch on the result without a null check.
			if(code==null)
			{
				Debug.outputDebugMessage("Warning: unknown LoginResponseCode");
				code = LoginResponseCode.UNKNOWN;
			}
			return(code);
		}


	}	
	
}
