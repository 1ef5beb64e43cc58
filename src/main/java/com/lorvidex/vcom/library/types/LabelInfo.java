/*
 * Parses one fixed-size label record from a ByteBuffer into a serializable bean, and supplies the
 * byte-coded enums that give its fields meaning. The parsing constructor reads fields strictly in
 * record order, advancing the buffer's position. It then hands the final 40 bytes to the inner
 * Settings and VcomClient classes, which pick out flag bits and skip the rest. Each enum keeps a
 * static byte-to-constant HashMap and maps unlisted bytes to UNKNOWN with a debug warning instead
 * of failing. getOldLabelId translates a parsed LORLELIO label into the older numbering and
 * returns -1 for anything it cannot map.
 */
package com.lorvidex.vcom.library.types;

import com.lorvidex.vcom.library.common.Debug;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class LabelInfo implements Serializable
{
	/**
	 * Keep this value when fields change compatibly; a different value makes previously serialized
	 * LabelInfo objects fail to deserialize.
	 */
	private static final long serialVersionUID = -572681015214216795L;
	private short labelId;
	private SystemType systemType;
	private byte systemIndex;
	/**
	 * Kept as the raw byte rather than an enum; getOldLabelId reads it against VcomLabelCategory
	 * values only when systemType is LORLELIO, while the Telex and Delec category enums hold the
	 * other value sets.
	 */
	private byte labelCategory;
	private LabelType labelType;
	private short labelIndex;

	/**
	 * Holds the six bytes between labelIndex and the description exactly as read; getUnused
	 * returns this same array, so changes made through it alter this object.
	 */
	private byte[] unused;
	private String description;

	private String selectorName;
	private String selectorListenOnlyName;
	private String externalNameLong;
	private String externalNameShort;

	/**
	 * Settings and VcomClient are non-static inner classes, so each instance keeps a reference to
	 * this LabelInfo, and Java serialization writes that reference along with them.
	 */
	private Settings settings;
	private VcomClient vcomClient;

	/**
	 * Consumes exactly 300 bytes from the buffer's current position: an 8-byte header, 6 skipped
	 * bytes, 246 bytes of fixed-width text and two 20-byte flag blocks. This leaves the position
	 * at the start of whatever follows. Short fields use the buffer's configured byte order. If
	 * fewer bytes remain, ByteBuffer throws BufferUnderflowException partway through, leaving this
	 * object half filled.
	 */
	public LabelInfo(ByteBuffer buffer) throws UnsupportedEncodingException
	{
		// The reads must stay in this order; moving or dropping one shifts every later field onto
		// the wrong bytes.
		this.labelId = buffer.getShort();
		// Unknown system or label type bytes become UNKNOWN instead of throwing, so a record with
		// an unlisted code still parses fully.
		this.systemType = SystemType.get(buffer.get());
		this.systemIndex = buffer.get();
		this.labelCategory = buffer.get();
		this.labelType = LabelType.get(buffer.get());
		this.labelIndex = buffer.getShort();
		////The next six bytes appear to be unused
		unused = new byte[6];
		buffer.get(unused);
		////102 byte description, encoding is UTF-16LE.
		byte[] descriptionBytes = new byte[102];
		buffer.get(descriptionBytes);
		// The whole 102-byte slot is decoded before truncateToNull runs, so the buffer advances by
		// the slot width no matter how long the text is.
		this.description = LorlelioMessages.truncateToNull(new String(descriptionBytes, LorlelioMessages.DEFAULT_CHARSET));
		////42 byte Selector Name, encoding is UTF-16LE.
		byte[] selectorNameBytes = new byte[42];
		buffer.get(selectorNameBytes);
		this.selectorName = LorlelioMessages.truncateToNull(new String(selectorNameBytes, LorlelioMessages.DEFAULT_CHARSET));
		////42 byte Selector Listen-Only Name, encoding is UTF-16LE.
		byte[] selectorListenOnlyNameBytes = new byte[42];
		buffer.get(selectorListenOnlyNameBytes);
		this.selectorListenOnlyName = LorlelioMessages.truncateToNull(new String(selectorListenOnlyNameBytes, LorlelioMessages.DEFAULT_CHARSET));
		////42 byte External Name Long, encoding is UTF-16LE.
		byte[] externalNameLongBytes = new byte[42];
		buffer.get(externalNameLongBytes);
		this.externalNameLong = LorlelioMessages.truncateToNull(new String(externalNameLongBytes, LorlelioMessages.DEFAULT_CHARSET));
		////18 byte External Name Short, encoding is UTF-16LE.
		byte[] externalNameShortBytes = new byte[18];
		buffer.get(externalNameShortBytes);
		this.externalNameShort = LorlelioMessages.truncateToNull(new String(externalNameShortBytes, LorlelioMessages.DEFAULT_CHARSET));
		////20 bytes of label specific settings
		this.settings = new Settings(buffer);
		////20 bytes of client specific settings
		this.vcomClient = new VcomClient(buffer);
	}
	/**
	 * Leaves every field null or zero for filling through the setters; getOldLabelId cannot be
	 * used on such an object until systemType is set.
	 */
	public LabelInfo()
	{
	}
	public short getLabelId()
	{
		return labelId;
	}
	public void setLabelId(short labelId)
	{
		this.labelId = labelId;
	}
	public SystemType getSystemType()
	{
		return systemType;
	}
	public void setSystemType(SystemType systemType)
	{
		this.systemType = systemType;
	}
	public byte getSystemIndex()
	{
		return systemIndex;
	}
	public void setSystemIndex(byte systemIndex)
	{
		this.systemIndex = systemIndex;
	}
	public byte getLabelCategory()
	{
		return labelCategory;
	}
	public void setLabelCategory(byte labelCategory)
	{
		this.labelCategory = labelCategory;
	}
	public LabelType getLabelType()
	{
		return labelType;
	}
	public void setLabelType(LabelType labelType)
	{
		this.labelType = labelType;
	}
	public short getLabelIndex()
	{
		return labelIndex;
	}
	public void setLabelIndex(short labelIndex)
	{
		this.labelIndex = labelIndex;
	}
	public byte[] getUnused()
	{
		return unused;
	}
	public void setUnused(byte[] unused)
	{
		this.unused = unused;
	}
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public String getSelectorName()
	{
		return selectorName;
	}
	public void setSelectorName(String selectorName)
	{
		this.selectorName = selectorName;
	}
	public String getSelectorListenOnlyName()
	{
		return selectorListenOnlyName;
	}
	public void setSelectorListenOnlyName(String selectorListenOnlyName)
	{
		this.selectorListenOnlyName = selectorListenOnlyName;
	}
	public String getExternalNameLong()
	{
		return externalNameLong;
	}
	public void setExternalNameLong(String externalNameLong)
	{
		this.externalNameLong = externalNameLong;
	}
	public String getExternalNameShort()
	{
		return externalNameShort;
	}
	public void setExternalNameShort(String externalNameShort)
	{
		this.externalNameShort = externalNameShort;
	}
	public Settings getSettings()
	{
		return settings;
	}
	public void setSettings(Settings settings)
	{
		this.settings = settings;
	}
	public VcomClient getVcomClient()
	{
		return vcomClient;
	}
	public void setVcomClient(VcomClient vcomClient)
	{
		this.vcomClient = vcomClient;
	}
	/**
	 * Converts a LabelInfo into the old label id numbering: clients keep their index,
	 * party lines are offset by 200 and fixed groups by 250.
	 * @param labelinfo the label to convert
	 * @return the old label id, or -1 if the label has no old equivalent
	 */
	
	public static int getOldLabelId(LabelInfo labelinfo){
		// systemType must be non-null here; a LabelInfo from the no-arg constructor throws
		// NullPointerException. For LORLELIO, party line index 5 gives 205 and fixed group index 5
		// gives 255. Routes, relays and every other system give -1.
		if(labelinfo.systemType.equals(SystemType.LORLELIO)){
			// labelCategory is compared as a raw byte, so VcomLabelCategory.get is never called
			// and an unlisted category returns -1 without logging.
			if(labelinfo.labelCategory == LabelInfo.VcomLabelCategory.VCOM_CLIENT.getValue()){
				return labelinfo.labelIndex;
			}else if(labelinfo.labelCategory == LabelInfo.VcomLabelCategory.VCOM_PARTY_LINE.getValue()){
				return labelinfo.labelIndex + LorlelioDefines.PARTY_LINE_1;
			}else if(labelinfo.labelCategory == LabelInfo.VcomLabelCategory.VCOM_FIXED_GROUP.getValue()){
				return labelinfo.labelIndex + LorlelioDefines.GROUP_1;
			}else{
				return -1;
			}
		}else{
			return -1;
		}
	}
	
	public interface LabelCategory
	{
		byte getValue();
		String getName();
	}
	public enum SystemType
	{

		/**
		 * UNKNOWN is itself in the map under -1, so a byte of -1 resolves to UNKNOWN without the
		 * debug warning that other unmapped bytes produce.
		 */
		UNKNOWN((byte) -1),
		/**
		 * Lorlelio VCOM labels
		 */
		LORLELIO((byte) 0),
		/**
		 * Telex labels
		 */
		RTS((byte) 1),
		/**
		 * Delec labels
		 */
		DELEC((byte) 2);

		private final byte value;
		private static final HashMap<Byte, SystemType> mapping = new HashMap<Byte, SystemType>();

		private SystemType(byte value)
		{
			this.value = value;
		}

		/**
		 * Enum static initializers run after every constant is built, so values() is complete here
		 * and the map is full before any caller can use get.
		 */
		static
		{
			for (SystemType currentVal : SystemType.values())
				mapping.put(currentVal.value, currentVal);
		}

		/**
		 * Looks the byte up in the map; for example 1 yields RTS, while 7 logs a warning and
		 * yields UNKNOWN.
		 */
		public static SystemType get(byte systemTypeValue)
		{
			SystemType systemType = mapping.get(systemTypeValue); //systemType may be null
			if (systemType == null)
			{
				Debug.outputDebugMessage("Warning: unknown SystemType");
				return UNKNOWN;
			}
			return systemType;
		}

		public final byte getValue()
		{
			return value;
		}
	}
	public enum VcomLabelCategory implements LabelCategory
	{
		/**
		 * Only codes 0, 1 and 2 are converted by getOldLabelId; the others exist for lookup and
		 * display.
		 */
		UNKNOWN((byte) -1, "Unknown VCOM Category"), VCOM_CLIENT((byte) 0, "Client"), VCOM_PARTY_LINE((byte) 1, "Party Line"), VCOM_FIXED_GROUP((byte) 2, "Fixed Group"), VCOM_ROUTE((byte) 3, "Route"), VCOM_RELAY((byte) 4, "Relay");

		private final byte value;
		/**
		 * Display text, distinct from the constant's name(): for VCOM_PARTY_LINE, name() gives
		 * VCOM_PARTY_LINE while toString and getName give Party Line.
		 */
		private final String name;
		private static final HashMap<Byte, VcomLabelCategory> mapping = new HashMap<Byte, VcomLabelCategory>();

		private VcomLabelCategory(byte value, String name)
		{
			this.value = value;
			this.name = name;
		}

		static
		{
			for (VcomLabelCategory currentVal : VcomLabelCategory.values())
				mapping.put(currentVal.value, currentVal);
		}

		/**
		 * Callers must expect UNKNOWN instead of null; the debug message is the only sign that the
		 * byte was not recognised.
		 */
		public static VcomLabelCategory get(byte vcomLabelCategoryValue)
		{
			VcomLabelCategory vcomLabelCategory = mapping.get(vcomLabelCategoryValue); //vcomLabelCategory may be null
			if (vcomLabelCategory == null)
			{
				Debug.outputDebugMessage("Warning: unknown VcomLabelCategory");
				return UNKNOWN;
			}
			return vcomLabelCategory;
		}

		@Override
		public final byte getValue()
		{
			return value;
		}

		@Override
		public String toString()
		{
			return name;
		}

		@Override
		public final String getName()
		{
			return name;
		}
	}

	public enum TelexLabelCategory implements LabelCategory
	{
		/**
		 * Codes 0 to 8, filled into the map and looked up the same way as VcomLabelCategory.
		 */
		UNKNOWN((byte) -1, "Unknown RTS Category"), TELEX_PORT((byte) 0, "Port"), TELEX_PARTY_LINE((byte) 1, "Party Line"), TELEX_IFB((byte) 2, "IFB"), TELEX_SPECIAL_LISTS((byte) 3, "Special Lists"), TELEX_RELAYS((byte) 4, "Relays"), TELEX_ISOS((byte) 5, "ISOs"), TELEX_UPL_RESOURCES((byte) 6, "UPL Resources"), TELEX_IFB_SPECIAL_LISTS((byte) 7, "IFB Special Lists"), TELEX_IFB_WITH_AUTO((byte) 8, "IFB with Auto");

		private final byte value;
		private final String name;
		private static final HashMap<Byte, TelexLabelCategory> mapping = new HashMap<Byte, TelexLabelCategory>();

		private TelexLabelCategory(byte value, String name)
		{
			this.value = value;
			this.name = name;
		}

		static
		{
			for (TelexLabelCategory currentVal : TelexLabelCategory.values())
				mapping.put(currentVal.value, currentVal);
		}

		public static TelexLabelCategory get(byte telexLabelCategoryValue)
		{
			TelexLabelCategory telexLabelCategory = mapping.get(telexLabelCategoryValue); //telexLabelCategory may be null
			if (telexLabelCategory == null)
			{
				Debug.outputDebugMessage("Warning: unknown TelexLabelCategory");
				return UNKNOWN;
			}
			return telexLabelCategory;
		}

		public final byte getValue()
		{
			return value;
		}

		@Override
		public String toString()
		{
			return name;
		}

		@Override
		public final String getName()
		{
			return name;
		}

	}

	public enum DelecLabelCategory implements LabelCategory
	{
		/**
		 * Codes 0 to 63 map one-to-one to channel numbers, so get(12) returns DELEC_CHANNEL_12.
		 * Any byte from 64 to 127 or from -128 to -2 gives UNKNOWN.
		 */
		UNKNOWN((byte) -1, "Unknown Delec Category"), DELEC_CHANNEL_0((byte) 0, "Delec Channel 00"), DELEC_CHANNEL_1((byte) 1, "Delec Channel 01"), DELEC_CHANNEL_2((byte) 2, "Delec Channel 02"), DELEC_CHANNEL_3((byte) 3, "Delec Channel 03"), DELEC_CHANNEL_4((byte) 4, "Delec Channel 04"), DELEC_CHANNEL_5((byte) 5, "Delec Channel 05"), DELEC_CHANNEL_6((byte) 6, "Delec Channel 06"), DELEC_CHANNEL_7((byte) 7, "Delec Channel 07"), DELEC_CHANNEL_8((byte) 8, "Delec Channel 08"), DELEC_CHANNEL_9((byte) 9, "Delec Channel 09"), DELEC_CHANNEL_10((byte) 10, "Delec Channel 10"), DELEC_CHANNEL_11((byte) 11, "Delec Channel 11"), DELEC_CHANNEL_12((byte) 12, "Delec Channel 12"), DELEC_CHANNEL_13((byte) 13, "Delec Channel 13"), DELEC_CHANNEL_14((byte) 14, "Delec Channel 14"), DELEC_CHANNEL_15((byte) 15, "Delec Channel 15"), DELEC_CHANNEL_16((byte) 16, "Delec Channel 16"), DELEC_CHANNEL_17((byte) 17, "Delec Channel 17"), DELEC_CHANNEL_18((byte) 18, "Delec Channel 18"), DELEC_CHANNEL_19((byte) 19, "Delec Channel 19"), DELEC_CHANNEL_20((byte) 20, "Delec Channel 20"), DELEC_CHANNEL_21((byte) 21, "Delec Channel 21"), DELEC_CHANNEL_22((byte) 22, "Delec Channel 22"), DELEC_CHANNEL_23((byte) 23, "Delec Channel 23"), DELEC_CHANNEL_24((byte) 24, "Delec Channel 24"), DELEC_CHANNEL_25((byte) 25, "Delec Channel 25"), DELEC_CHANNEL_26((byte) 26, "Delec Channel 26"), DELEC_CHANNEL_27((byte) 27, "Delec Channel 27"), DELEC_CHANNEL_28((byte) 28, "Delec Channel 28"), DELEC_CHANNEL_29((byte) 29, "Delec Channel 29"), DELEC_CHANNEL_30((byte) 30, "Delec Channel 30"), DELEC_CHANNEL_31((byte) 31, "Delec Channel 31"), DELEC_CHANNEL_32((byte) 32, "Delec Channel 32"), DELEC_CHANNEL_33((byte) 33, "Delec Channel 33"), DELEC_CHANNEL_34((byte) 34, "Delec Channel 34"), DELEC_CHANNEL_35((byte) 35, "Delec Channel 35"), DELEC_CHANNEL_36((byte) 36, "Delec Channel 36"), DELEC_CHANNEL_37((byte) 37, "Delec Channel 37"), DELEC_CHANNEL_38((byte) 38, "Delec Channel 38"), DELEC_CHANNEL_39((byte) 39, "Delec Channel 39"), DELEC_CHANNEL_40((byte) 40, "Delec Channel 40"), DELEC_CHANNEL_41((byte) 41, "Delec Channel 41"), DELEC_CHANNEL_42((byte) 42, "Delec Channel 42"), DELEC_CHANNEL_43((byte) 43, "Delec Channel 43"), DELEC_CHANNEL_44((byte) 44, "Delec Channel 44"), DELEC_CHANNEL_45((byte) 45, "Delec Channel 45"), DELEC_CHANNEL_46((byte) 46, "Delec Channel 46"), DELEC_CHANNEL_47((byte) 47, "Delec Channel 47"), DELEC_CHANNEL_48((byte) 48, "Delec Channel 48"), DELEC_CHANNEL_49((byte) 49, "Delec Channel 49"), DELEC_CHANNEL_50((byte) 50, "Delec Channel 50"), DELEC_CHANNEL_51((byte) 51, "Delec Channel 51"), DELEC_CHANNEL_52((byte) 52, "Delec Channel 52"), DELEC_CHANNEL_53((byte) 53, "Delec Channel 53"), DELEC_CHANNEL_54((byte) 54, "Delec Channel 54"), DELEC_CHANNEL_55((byte) 55, "Delec Channel 55"), DELEC_CHANNEL_56((byte) 56, "Delec Channel 56"), DELEC_CHANNEL_57((byte) 57, "Delec Channel 57"), DELEC_CHANNEL_58((byte) 58, "Delec Channel 58"), DELEC_CHANNEL_59((byte) 59, "Delec Channel 59"), DELEC_CHANNEL_60((byte) 60, "Delec Channel 60"), DELEC_CHANNEL_61((byte) 61, "Delec Channel 61"), DELEC_CHANNEL_62((byte) 62, "Delec Channel 62"), DELEC_CHANNEL_63((byte) 63, "Delec Channel 63");

		private final byte value;
		private final String name;
		private static final HashMap<Byte, DelecLabelCategory> mapping = new HashMap<Byte, DelecLabelCategory>();

		private DelecLabelCategory(byte value, String name)
		{
			this.value = value;
			this.name = name;
		}

		static
		{
			for (DelecLabelCategory currentVal : DelecLabelCategory.values())
				mapping.put(currentVal.value, currentVal);
		}

		public static DelecLabelCategory get(byte delecLabelCategoryValue)
		{
			DelecLabelCategory delecLabelCategory = mapping.get(delecLabelCategoryValue); //delecLabelCategory may be null
			if (delecLabelCategory == null)
			{
				Debug.outputDebugMessage("Warning: unknown DelecLabelCategory");
				return UNKNOWN;
			}
			return delecLabelCategory;
		}

		public final byte getValue()
		{
			return value;
		}

		@Override
		public String toString()
		{
			return name;
		}

		@Override
		public final String getName()
		{
			return name;
		}
	}
	/**
	 * Decodes a 20-byte client block. Only the low five bits of its first byte carry flags; the
	 * other 19 bytes are read and discarded so that the buffer ends past the block.
	 */
	public class VcomClient implements Serializable
	{
		public boolean partyLineOperation;
		/**
		 * When allowAnonymousLogin is TRUE, then anonymous login is allowed.
		 */
		public boolean allowAnonymousLogin;
		public boolean showSelectorWhenOffline;
		public boolean ifbDestination;
		public boolean isoDestination;

		public VcomClient(ByteBuffer buffer)
		{

			byte nextByte = buffer.get();
			// Each flag tests one bit: a first byte of 0x05 sets partyLineOperation and
			// showSelectorWhenOffline and leaves the other three false. Bits 0x20 to 0x80 are
			// ignored.
			this.partyLineOperation = (nextByte & 0x1) == 0x1;
			this.allowAnonymousLogin = (nextByte & 0x2) == 0x2;
			this.showSelectorWhenOffline = (nextByte & 0x4) == 0x4;
			this.ifbDestination = (nextByte & 0x8) == 0x8;
			this.isoDestination = (nextByte & 0x10) == 0x10;

			//Get the remaining 19 bytes, which have unspecified value.
			buffer.get(new byte[19]);

		}
	}
	/**
	 * Decodes a 20-byte settings block from two flag bytes and skips the remaining 18; the upper
	 * bits of both flag bytes are never read.
	 */
	public class Settings implements Serializable
	{
		public boolean latchDisable;
		public boolean labelDisable;
		public boolean bNoLocalAssignmentByAdministrator;
		public boolean bNoLocalAssignmentByUser;
		public boolean bNoRemoteAssignmentByAdministrator;
		public boolean bNoRemoteAssignmentByUser;

		public Settings(ByteBuffer buffer)
		{
			// With a first byte of 0x03, both latchDisable and labelDisable are set; 0x02 sets
			// only labelDisable.
			byte nextByte = buffer.get();
			this.latchDisable = (nextByte & 0x1) == 0x1;
			this.labelDisable = (nextByte & 0x2) == 0x2;

			// Second byte holds four assignment restriction bits; for example, 0x0A sets
			// bNoLocalAssignmentByUser and bNoRemoteAssignmentByUser and clears the two
			// administrator flags.
			byte nextByte2 = buffer.get();

			this.bNoLocalAssignmentByAdministrator = (nextByte2 & 0x1) == 0x1;
			this.bNoLocalAssignmentByUser = (nextByte2 & 0x2) == 0x2;
			this.bNoRemoteAssignmentByAdministrator = (nextByte2 & 0x4) == 0x4;
			this.bNoRemoteAssignmentByUser = (nextByte2 & 0x8) == 0x8;

			//Get the remaining 18 bytes, which have unspecified value.
			buffer.get(new byte[18]);
		}
	}
}
