/*
 * Maps the one-byte client sub-category codes 0 to 3 to constants through a static HashMap, and
 * get returns UNKNOWN with a debug warning for any byte outside those codes and -1.
 */
package com.lorvidex.vcom.library.types;

import com.lorvidex.vcom.library.common.Debug;

import java.util.HashMap;

public enum VcomClientSubCategory 
{
	/**
	 * Used for unknown categories received from the server
	 */
	UNKNOWN((byte) -1),
	VCOM_CLIENT_SUBCATEGORY_CONTROL_PANEL((byte)0),
	VCOM_CLIENT_SUBCATEGORY_DEVICE_INTERFACE((byte) 1),
	VCOM_CLIENT_SUBCATEGORY_SIP((byte) 2),
	VCOM_CLIENT_SUBCATEGORY_RTSP((byte) 3);
	
	private final byte value;
	private static final HashMap<Byte, VcomClientSubCategory> mapping = new HashMap<Byte, VcomClientSubCategory>();

	private VcomClientSubCategory(byte value)
	{
		this.value = value;
	}

	/**
	 * Runs after all constants exist, so every value, UNKNOWN included, is in the map before get
	 * can be called.
	 */
	static 
	{
	     for (VcomClientSubCategory currentVal : VcomClientSubCategory.values())
	          mapping.put(currentVal.value, currentVal);
	}

	public static VcomClientSubCategory get(byte vcomClientSubCategoryValue)
	{
		VcomClientSubCategory vcomClientSubCategory = mapping.get(vcomClientSubCategoryValue); //vcomClientSubCategory may be null
		if(vcomClientSubCategory == null)
		{
			Debug.outputDebugMessage("Warning: unknown VcomClientSubCategory");
			return UNKNOWN;
		}
		return vcomClientSubCategory;
	}

}
