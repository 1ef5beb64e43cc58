package com.lorvidex.vcom.library.types;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CopyOnWriteArrayList;

//===============================================================================
/// An audio packet class
///
/// Audio packet structure
/// {
///  client index (2bytes) 	
///  data CRC (2 bytes)
///  timestamp (4 bytes)
///  audio frames
/// }
///
/// {
///   frame length (2 bytes, includes header)
///   sequential packet ID (2 bytes)
///   audio Buffer (variable size)
/// }
//===============================================================================
public class AudioPacket {
	protected CopyOnWriteArrayList<AudioFrame> mFrameList;
	private short framesPerPacket = 1;
	private short clientIndex;
	private short CRC;
	private int timeStamp;

	public short getClientIndex() {
		return clientIndex;
	}

	public void setClientIndex(short clientIndex) {
		this.clientIndex = clientIndex;
	}

	public short getCRC() {
		return CRC;
	}

	public void setCRC(short CRC) {
		this.CRC = CRC;
	}

	public int getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(int timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * Reads an 8-byte header (clientIndex, CRC, timestamp), then exactly numFrames frames, in the
	 * buffer's byte order. The buffer is left positioned just after the last frame.
	 */
	public AudioPacket(ByteBuffer buffer, short numFrames) throws Exception {
		mFrameList = new CopyOnWriteArrayList<AudioFrame>();
		this.framesPerPacket = numFrames;
		clientIndex = buffer.getShort();
		CRC = buffer.getShort();
		timeStamp = buffer.getInt();
		int i = 0;
		while (i < numFrames) {

			((Buffer) buffer).mark();
			// Peeks at the frame length with mark and reset, so the copy below includes the
			// frame's own 4-byte header.
			int frameLength = buffer.getShort();
			((Buffer) buffer).reset();
			// The length includes the header. It must be at least 4 and no more than the bytes
			// that remain.
			if (frameLength < AudioFrame.AUDIO_PACKET_HEADER_SIZE || frameLength > buffer.remaining()) {
				throw new Exception("Invalid audio frame size: " + frameLength);
			}
			byte[] audioBuffer = new byte[frameLength];
			// we just peeked ahead to read the frame size. get and copy
			// frameSize bytes of the audio buffer.
			buffer.get(audioBuffer, 0, frameLength);
			
			// copy the frame into its own buffer and rewind it for reading
			// The copy is little-endian, so the frame's fields decode little-endian even if the
			// outer buffer uses another order.
			ByteBuffer bufaudio = ByteBuffer.allocate(audioBuffer.length);
			bufaudio.order(ByteOrder.LITTLE_ENDIAN);
			bufaudio.put(audioBuffer);
			((Buffer) bufaudio).rewind();

			mFrameList.add(new AudioFrame(bufaudio));
			i++;
		}

	}

	// construct from data
	public AudioPacket(short clientIndex, int timeStamp,
			short sequentialPacketId, short numFrames,
			CopyOnWriteArrayList<byte[]> audioFrames) throws Exception {
		// CRC is always 0 here, and audioFrames needs at least numFrames entries. Frame ids start
		// at sequentialPacketId and rise by one per frame, wrapping as a short: 32767 is followed
		// by -32768.
		mFrameList = new CopyOnWriteArrayList<AudioFrame>();
		this.clientIndex = clientIndex;
		this.timeStamp = timeStamp;
		this.framesPerPacket = numFrames;
		this.CRC = 0;
		int i = 0;
		short curSequentialPacketId = sequentialPacketId;
		while (i < framesPerPacket) {
			mFrameList.add(new AudioFrame(curSequentialPacketId,
					audioFrames.get(i)));
			i++;
			curSequentialPacketId++;
		}
	}

	public AudioFrame getAudioframe(int i) {
		return mFrameList.get(i);
	}

	public final byte[] toByteArray() {
		int bytesBuffer = 0;
		int i = 0;
		while (i < framesPerPacket) {
			bytesBuffer += mFrameList.get(i).getFrameSize();
			i++;
		}
		// 8 header bytes plus each stored frameSize. Two 164-byte frames give 336.
		// clientIndex
		// CRC
		// timeStamp
		ByteBuffer buffer = ByteBuffer.allocate(bytesBuffer + 8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(clientIndex);
		buffer.putShort(CRC);
		buffer.putInt(timeStamp);

		i = 0;
		while (i < framesPerPacket) {
			buffer.put(mFrameList.get(i).toByteArray());
			i++;
		}
		return buffer.array();
	}
}
