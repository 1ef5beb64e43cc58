package com.lorvidex.vcom.library.types;

import com.lorvidex.vcom.library.common.Debug;

import java.util.HashMap;

/**
 * Label type bytes are grouped in ranges: 10-20 for panels and tests, 50-54 for interface modes,
 * 100-105 for SIP, and 150 for video.
 */
public enum LabelType
{

	/**
	 * Unknown label type.
	 */
	UNKNOWN((byte) -1),
	/**
	 * No label type.
	 */
	NONE((byte) 0),
	/**
	 * (Virtual Communication Panel) Desktop panel
	 */
	VCP_DESKTOP_PANEL((byte) 10),
	/**
	 * (Virtual Communication Panel) Mobile panel
	 */
	VCP_MOBILE_PANEL((byte) 11),
	/**
	 * (Virtual Communication Panel) Common panel TCP301
	 */
	VCP_TCP301((byte) 12),
	/**
	 * (Virtual Communication Panel) Common panel TCP401
	 */
	VCP_TCP401((byte) 13),
	/**
	 * (Virtual Communication Panel) Common panel TCP601
	 */
	VCP_TCP601((byte) 14),
	/**
	 * (Virtual Communication Panel) Common panel TCP402
	 */
	VCP_TCP402((byte) 15),
	/**
	 * Test1
	 */
	TEST1((byte) 16),
	/**
	 * Test2
	 */
	TEST2((byte) 17),
	/**
	 * Test3
	 */
	TEST3((byte) 18),
	/**
	 * Test4
	 */
	TEST4((byte) 19),
	/**
	 * Test5
	 */
	TEST5((byte) 20),
	/**
	 * 4-wire interface mode
	 */
	VDI_FOUR_WIRE_INTERFACE((byte) 50),
	/**
	 * Telephone interface mode
	 */
	VDI_TELEPHONE_INTERFACE((byte) 51),
	/**
	 * Two-way radio interface mode
	 */
	VDI_TWO_WAY_RADIO_INTEFACE((byte) 52),
	/**
	 * Telex trunk mode
	 */
	VDI_TELEX_TRUNK((byte) 53),
	/**
	 * Delec trunk mode
	 */
	VDI_DELEC_TRUNK((byte) 54),
	/**
	 * Generic SIP telephony adapter desination
	 */
	SIP_TELEPHONE_ADAPTER((byte) 100),
	/**
	 * Generic SIP telephony destination
	 */
	SIP_TELEPHONE_INTERFACE((byte) 101),
	/**
	 * Defined SIP softphone client
	 */
	SIP_SOFTPHONE((byte) 102),
	/**
	 * Defined SIP hardphone client
	 */
	SIP_HARDPHONE((byte) 103),
	/**
	 * SIP direct IP trunk
	 */
	SIP_DIRECT_IP_TRUNK((byte) 104),
	/**
	 * SIP registered trunk
	 */
	SIP_REGISTERED_TRUNK((byte) 105),
	/**
	 * RTSP video source (wire value 150)
	 */
	RTSP_VIDEO_SOURCE((byte) -106);

	private final byte value;

	LabelType(byte value)
	{
		this.value = value;
	}

	public byte getValue()
	{
		return this.value;
	}

	private static final HashMap<Byte, LabelType> mapping = new HashMap<Byte, LabelType>();

	/**
	 * Returns the same value as getValue.
	 */
	public byte toByte()
	{
		return this.value;
	}

	static
	{
		// Each value must stay distinct; a repeated byte would make the later constant shadow the
		// earlier one.
		for (LabelType labelType : LabelType.values())
			mapping.put(labelType.getValue(), labelType);
	}

	/**
	 * Lookup is by the signed byte. A wire value of 150 arrives as (byte) 150, i.e. -106 (150 -
	 * 256), which matches RTSP_VIDEO_SOURCE. Unmapped bytes are logged and give UNKNOWN, never
	 * null.
	 */
	public static LabelType get(byte labelTypeValue)
	{
		LabelType labelType = mapping.get(labelTypeValue); //labelType may be null
		if (labelType == null)
		{
			Debug.outputDebugMessage("Warning: unknown LabelType");
			return LabelType.UNKNOWN;
		}
		return labelType;
	}
}
