package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Two-byte selector hot key: a virtual key code followed by a flag byte.
 */
public class HotKey implements Serializable
{
	public byte virtualKeyCode;
	public boolean bAltKey;
	public boolean bControlKey;
	public boolean bShiftKey;
	
	public HotKey(ByteBuffer buffer) 
	{
		// SelectorHotKey (2 bytes) response according the VCOM Messaging spec:
		// virtual key code (1-byte),
		byte virtualKeyCode = buffer.get();
		// hot key flags (1-byte):
		byte hotKeyFlags = buffer.get();
		// An empty (i.e. 0x0000) SelectorHotKey means that the selector does not have
		// a hot key assigned
		this.virtualKeyCode = virtualKeyCode;
		// Bits above 0x04 are ignored when read, so they are lost when toByteArray writes the key
		// back.
		bAltKey = (hotKeyFlags & 0x01) != 0;
		bControlKey = (hotKeyFlags & 0x02) != 0;
		bShiftKey = (hotKeyFlags & 0x04) != 0;
	}
	
	public HotKey()
	{
		
	}
	
	public byte[] toByteArray()
	{
		// Flags start at zero. For example, Ctrl+Shift writes 0x06.
		byte[] buffer = new byte[2];
		buffer[0] = virtualKeyCode;
		if(bAltKey)
		{
			buffer[1] |= 0x01;
		}
		if(bControlKey)
		{
			buffer[1] |= 0x02;
		}
		if(bShiftKey)
		{
			buffer[1] |= 0x04;
		}
		return buffer;
	}
}
