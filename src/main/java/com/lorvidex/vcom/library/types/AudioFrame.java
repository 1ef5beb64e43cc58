/*
 * Holds one audio frame, a 4-byte header (total frame size, then sequential packet ID) followed by
 * audio bytes, and converts it to and from bytes. One constructor parses and validates a buffer,
 * the other builds a frame from an ID and payload, and toByteArray writes it back little-endian.
 */
package com.lorvidex.vcom.library.types;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//===============================================================================
/// Audio packet frame class.
//===============================================================================

public class AudioFrame {
	
	public final static int AUDIO_PACKET_HEADER_SIZE = 4;

	private short frameSize;
	private short sequentialPacketId;
	private byte audioBuffer[];
	
	public short getFrameSize()                   { return frameSize;          }
	public void  setFrameSize(short frameSize)    { this.frameSize = frameSize;}

	public short getSequentialPacketId()                         { return sequentialPacketId;                       }
	public void  setSequentialPacketId(short sequentialPacketId) { this.sequentialPacketId = sequentialPacketId;   }

	
	public byte[] getAudioBuffer() {
		return audioBuffer;
	}

	public void setAudioBuffer(byte[] audioBuffer) {
		this.audioBuffer = audioBuffer;
	}

	// construct from buffer
	public AudioFrame(ByteBuffer buffer)
	{
		// Both shorts use the buffer's own byte order, set by the caller; the size counts the
		// header, so 164 means 160 audio bytes.
		frameSize = buffer.getShort();
		sequentialPacketId = buffer.getShort();
		// Sizes under 4, or payloads longer than what remains, are rejected before anything is
		// allocated.
		if (frameSize < AUDIO_PACKET_HEADER_SIZE
				|| frameSize - AUDIO_PACKET_HEADER_SIZE > buffer.remaining()) {
			throw new IllegalArgumentException("Invalid audio frame size: " + frameSize);
		}
		// everything else is audio data starting at offset 4
		audioBuffer = new byte[frameSize - AUDIO_PACKET_HEADER_SIZE];
		buffer.get(audioBuffer);
	}
	
	// construct from data
	public AudioFrame(short sequentialPacketId, byte[] audioBuffer) throws Exception
	{
		// Keeps the caller's array itself; payloads over 32763 bytes make the short cast wrap.
		this.frameSize = (short) (audioBuffer.length + AUDIO_PACKET_HEADER_SIZE);
		this.sequentialPacketId = sequentialPacketId;
		this.audioBuffer = audioBuffer;
	}
	
	public final byte [] toByteArray() {
		// The buffer is sized from the payload length, while the header writes frameSize as
		// stored.
		ByteBuffer buffer = ByteBuffer.allocate(audioBuffer.length + AUDIO_PACKET_HEADER_SIZE);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(this.frameSize);
		buffer.putShort(this.sequentialPacketId);
		buffer.put(audioBuffer);
		return buffer.array();
	}
	
	//===============================================================================
	/// Returns the size of this audio frame
	///
	/// @return the frame size
	//===============================================================================
	public int sizeof()
	{
		return audioBuffer.length + AUDIO_PACKET_HEADER_SIZE;
	}
}
