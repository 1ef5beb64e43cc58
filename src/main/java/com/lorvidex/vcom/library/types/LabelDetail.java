/*
 * Packs a label's system, category, index and type into a fixed six-byte little-endian record for
 * outgoing requests. The shorter constructor sets the index to 0 and the type to NONE.
 */
package com.lorvidex.vcom.library.types;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LabelDetail
{
	private LabelInfo.SystemType systemType;
	private byte systemIndex;
	private byte labelCategory;
	private short labelIndex;
	private LabelType labelType;
	

	//Constructor
	public LabelDetail(LabelInfo.SystemType systemType, byte systemIndex, byte labelCategory, short labelIndex, LabelType labelType) 
	{
		this.systemType = systemType;
		this.systemIndex = systemIndex;
		this.labelCategory = labelCategory;
		this.labelIndex = labelIndex;
		this.labelType = labelType;
	}

	
	//Constructor without label index or type
	public LabelDetail(LabelInfo.SystemType systemType, byte systemIndex, byte labelCategory) 
	{
		this.systemType = systemType;
		this.systemIndex = systemIndex;
		this.labelCategory = labelCategory;
		
		//Non-applicable fields get default values
		this.labelIndex = 0;
		this.labelType = LabelType.NONE;
	}


	//Methods to generate the raw network data for the request
	public byte[] toByteArray() 
	{
		// Six bytes hold systemType, systemIndex, labelCategory, the two-byte labelIndex, then
		// labelType, written in that order.
		ByteBuffer dataBuffer =  ByteBuffer.allocate(6);
		// Only the short is affected by byte order: a labelIndex of 0x0102 is written as 02 then
		// 01.
		dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
		dataBuffer.put(systemType.getValue());
		dataBuffer.put(systemIndex);
		dataBuffer.put(labelCategory);
		dataBuffer.putShort(labelIndex);
		dataBuffer.put(labelType.getValue());
		return(dataBuffer.array());

	}

}
