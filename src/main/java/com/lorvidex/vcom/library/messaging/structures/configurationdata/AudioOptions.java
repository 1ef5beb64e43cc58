package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.types.EncryptionMethod;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fixed 50-byte audio settings record. Fields are read and written in wire order, with a zero pad
 * byte wherever a 16-bit field would otherwise start at an odd offset, and 14 zero bytes at the
 * end.
 */
public class AudioOptions {

	/**
	 * Fields use Java's signed types, so getters return the raw bits: a byte above 127 or a short
	 * above 32767 comes back negative.
	 */
	protected byte ucAudioCodec;
	protected byte ucSpeakerDimReductionStep;
	protected short wAudioEncodeSampleRateInHz;
	protected byte cAudioInputLevel;
	protected byte cAudioOutputLevel;
	protected short wSilenceSuppressionTimeInMs;
	protected byte ucAudioPacketResequencerMaxDepth;
	protected short wAudioPacketFrameSize;
	protected byte ucAudioPacketMinPerTransmission;
	protected byte ucAudioPacketMaxPerTransmission;
	/**
	 * Any nonzero input byte reads as true, and true is written back as 1, so other nonzero values
	 * are not kept.
	 */
	protected boolean bAgcEnable;
	protected short siAgcThreshold;
	protected byte cEncodingComplexity;
	protected boolean bVariableBitRate;
	protected short wJitterBufferMinSizeInMs;
	protected short wJitterBufferMaxSizeInMs;
	protected boolean bEchoCancellation;
	protected short wEchoCancellationTailLength;
	protected byte cEncodingQuality;
	protected short wAudioCaptureBufferSizeInMs;
	protected short wIpPortForRtpAudio;

	/**
	 * These two share one packed byte on the wire, in bit 0 and bit 1. The other six bits are
	 * dropped when read and written as zero.
	 */
	protected boolean bDisableIntegratedMicrophoneAndSpeaker;
	protected boolean bIsJitterBufferSizeAutomatic;

	/**
	 * Last field before the 14 trailing pad bytes; getEncryptionMethod maps this raw code through
	 * EncryptionMethod.
	 */
	protected byte ucAudioEncryptionMethod;
	// pad[14]

	public AudioOptions(ByteBuffer byteBuffer) {
		// Read ucAudioCodec (8 bits)
		this.ucAudioCodec = byteBuffer.get();

		// Read ucSpeakerDimReductionStep (8 bits)
		this.ucSpeakerDimReductionStep = byteBuffer.get();

		// Read wAudioEncodeSampleRateInHz (16 bits)
		this.wAudioEncodeSampleRateInHz = byteBuffer.getShort();

		// Read cAudioInputLevel (8 bits)
		this.cAudioInputLevel = byteBuffer.get();

		// Read cAudioOutputLevel (8 bits)
		this.cAudioOutputLevel = byteBuffer.get();

		// Read wSilenceSuppressionTimeInMs (16 bits)
		this.wSilenceSuppressionTimeInMs = byteBuffer.getShort();

		// Read ucAudioPacketResequencerMaxDepth (8 bits)
		this.ucAudioPacketResequencerMaxDepth = byteBuffer.get();

		// Read pad[1] (8 bits)
		byteBuffer.get();

		// Read wAudioPacketFrameSize (16 bits)
		this.wAudioPacketFrameSize = byteBuffer.getShort();

		// Read ucAudioPacketMinPerTransmission (8 bits)
		this.ucAudioPacketMinPerTransmission = byteBuffer.get();

		// Read ucAudioPacketMaxPerTransmission (8 bits)
		this.ucAudioPacketMaxPerTransmission = byteBuffer.get();

		// Read bAgcEnable (8 bits)
		this.bAgcEnable = byteBuffer.get() != 0;

		// Read pad[1] (8 bits)
		byteBuffer.get();

		// Read siAgcThreshold (16 bits)
		this.siAgcThreshold = byteBuffer.getShort();

		// Read cEncodingComplexity (8 bits)
		this.cEncodingComplexity = byteBuffer.get();

		// Read bVariableBitRate (8 bits)
		this.bVariableBitRate = byteBuffer.get() != 0;

		// Read wJitterBufferMinSizeInMs (16 bits)
		this.wJitterBufferMinSizeInMs = byteBuffer.getShort();

		// Read wJitterBufferMaxSizeInMs (16 bits)
		this.wJitterBufferMaxSizeInMs = byteBuffer.getShort();

		// Read bEchoCancellation (8 bits)
		this.bEchoCancellation = byteBuffer.get() != 0;

		// Read pad[1] (8 bits)
		byteBuffer.get();

		// Read wEchoCancellationTailLength (16 bits)
		this.wEchoCancellationTailLength = byteBuffer.getShort();

		// Read cEncodingQuality (8 bits)
		this.cEncodingQuality = byteBuffer.get();

		// Read pad[1] (8 bits)
		byteBuffer.get();

		// Read wAudioCaptureBufferSizeInMs (16 bits)
		this.wAudioCaptureBufferSizeInMs = byteBuffer.getShort();

		// Read wIpPortForRtpAudio (16 bits)
		this.wIpPortForRtpAudio = byteBuffer.getShort();

		// Read bPackedFlags (8 bits)
		byte bPackedFlags = byteBuffer.get();

		// Unpack bDisableIntegratedMicrophoneAndSpeaker (1 bit)
		this.bDisableIntegratedMicrophoneAndSpeaker = ((bPackedFlags & (1 << 0)) >>> 0) != 0;

		// Unpack bIsJitterBufferSizeAutomatic (1 bit)
		this.bIsJitterBufferSizeAutomatic = ((bPackedFlags & (1 << 1)) >>> 1) != 0;

		// Read ucAudioEncryptionMethod (8 bits)
		this.ucAudioEncryptionMethod = byteBuffer.get();
	}
	public byte[] toByteArray() {

		// 36 bytes of fields plus 14 pad bytes. Every 16-bit field lands on an even offset, e.g.
		// wAudioPacketFrameSize at 10 and wIpPortForRtpAudio at 32. Adding a field means changing
		// this size and the constructor together.
		ByteBuffer audioOptionsByteBuffer = ByteBuffer.allocate(50);

		// Multi-byte fields go out little-endian. The constructor reads in whatever order the
		// caller's buffer is set to, so that buffer must also be little-endian for values to
		// match.
		audioOptionsByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// Pack and write ucAudioCodec (8 bits)
		audioOptionsByteBuffer.put(this.ucAudioCodec);

		// Pack and write ucSpeakerDimReductionStep (8 bits)
		audioOptionsByteBuffer.put(this.ucSpeakerDimReductionStep);

		// Pack and write wAudioEncodeSampleRateInHz (16 bits)
		audioOptionsByteBuffer.putShort(this.wAudioEncodeSampleRateInHz);

		// Pack and write cAudioInputLevel (8 bits)
		audioOptionsByteBuffer.put(this.cAudioInputLevel);

		// Pack and write cAudioOutputLevel (8 bits)
		audioOptionsByteBuffer.put(this.cAudioOutputLevel);

		// Pack and write wSilenceSuppressionTimeInMs (16 bits)
		audioOptionsByteBuffer.putShort(this.wSilenceSuppressionTimeInMs);

		// Pack and write ucAudioPacketResequencerMaxDepth (8 bits)
		audioOptionsByteBuffer.put(this.ucAudioPacketResequencerMaxDepth);

		// Pack and write pad[1] (8 bits)
		byte pad0 = 0;
		// Pad bytes are always written as zero, whatever the parsed input held at those offsets.
		audioOptionsByteBuffer.put(pad0);

		// Pack and write wAudioPacketFrameSize (16 bits)
		audioOptionsByteBuffer.putShort(this.wAudioPacketFrameSize);

		// Pack and write ucAudioPacketMinPerTransmission (8 bits)
		audioOptionsByteBuffer.put(this.ucAudioPacketMinPerTransmission);

		// Pack and write ucAudioPacketMaxPerTransmission (8 bits)
		audioOptionsByteBuffer.put(this.ucAudioPacketMaxPerTransmission);

		// Pack and write bAgcEnable (8 bits)
		audioOptionsByteBuffer.put(this.bAgcEnable ? (byte) 1 : (byte) 0);

		// Pack and write pad[1] (8 bits)
		byte pad1 = 0;
		audioOptionsByteBuffer.put(pad1);

		// Pack and write siAgcThreshold (16 bits)
		audioOptionsByteBuffer.putShort(this.siAgcThreshold);

		// Pack and write cEncodingComplexity (8 bits)
		audioOptionsByteBuffer.put(this.cEncodingComplexity);

		// Pack and write bVariableBitRate (8 bits)
		audioOptionsByteBuffer.put(this.bVariableBitRate ? (byte) 1 : (byte) 0);

		// Pack and write wJitterBufferMinSizeInMs (16 bits)
		audioOptionsByteBuffer.putShort(this.wJitterBufferMinSizeInMs);

		// Pack and write wJitterBufferMaxSizeInMs (16 bits)
		audioOptionsByteBuffer.putShort(this.wJitterBufferMaxSizeInMs);

		// Pack and write bEchoCancellation (8 bits)
		audioOptionsByteBuffer.put(this.bEchoCancellation ? (byte) 1 : (byte) 0);

		// Pack and write pad[1] (8 bits)
		byte pad2 = 0;
		audioOptionsByteBuffer.put(pad2);

		// Pack and write wEchoCancellationTailLength (16 bits)
		audioOptionsByteBuffer.putShort(this.wEchoCancellationTailLength);

		// Pack and write cEncodingQuality (8 bits)
		audioOptionsByteBuffer.put(this.cEncodingQuality);

		// Pack and write pad[1] (8 bits)
		byte pad3 = 0;
		audioOptionsByteBuffer.put(pad3);

		// Pack and write wAudioCaptureBufferSizeInMs (16 bits)
		audioOptionsByteBuffer.putShort(this.wAudioCaptureBufferSizeInMs);

		// Pack and write wIpPortForRtpAudio (16 bits)
		audioOptionsByteBuffer.putShort(this.wIpPortForRtpAudio);

		// Pack and write bPackedFlags (8 bits)
		byte bPackedFlags = 0;

		// Pack and write bDisableIntegratedMicrophoneAndSpeaker (1 bit)
		if (this.bDisableIntegratedMicrophoneAndSpeaker) {
			bPackedFlags |= 1;
		}

		// Pack and write bIsJitterBufferSizeAutomatic (1 bit)
		if (this.bIsJitterBufferSizeAutomatic) {
			bPackedFlags |= (1 << 1);
		}

		// Only bits 0 and 1 can be set here, the same two bits the constructor unpacks.
		audioOptionsByteBuffer.put(bPackedFlags);

		// Pack and write ucAudioEncryptionMethod (8 bits)
		audioOptionsByteBuffer.put(this.ucAudioEncryptionMethod);

		// pad[14]
		byte[] pad = new byte[14];
		// Fills offsets 36 to 49 so the output reaches its full 50 bytes.
		audioOptionsByteBuffer.put(pad);

		// The backing array is exactly the 50 bytes written above.
		return audioOptionsByteBuffer.array();
	}

	public byte getUcAudioCodec() {
		return ucAudioCodec;
	}

	public byte getUcSpeakerDimReductionStep() {
		return ucSpeakerDimReductionStep;
	}

	/**
	 * Sample rates above 32767 read back negative, e.g. 48000 returns -17536; mask with 0xFFFF for
	 * the value in Hz.
	 */
	public short getwAudioEncodeSampleRateInHz() {
		return wAudioEncodeSampleRateInHz;
	}

	public byte getcAudioInputLevel() {
		return cAudioInputLevel;
	}

	public byte getcAudioOutputLevel() {
		return cAudioOutputLevel;
	}

	public short getwSilenceSuppressionTimeInMs() {
		return wSilenceSuppressionTimeInMs;
	}

	public byte getUcAudioPacketResequencerMaxDepth() {
		return ucAudioPacketResequencerMaxDepth;
	}

	public short getwAudioPacketFrameSize() {
		return wAudioPacketFrameSize;
	}

	public byte getUcAudioPacketMinPerTransmission() {
		return ucAudioPacketMinPerTransmission;
	}

	public byte getUcAudioPacketMaxPerTransmission() {
		return ucAudioPacketMaxPerTransmission;
	}

	public boolean isbAgcEnable() {
		return bAgcEnable;
	}

	public short getSiAgcThreshold() {
		return siAgcThreshold;
	}

	public byte getcEncodingComplexity() {
		return cEncodingComplexity;
	}

	public boolean isbVariableBitRate() {
		return bVariableBitRate;
	}

	public short getwJitterBufferMinSizeInMs() {
		return wJitterBufferMinSizeInMs;
	}

	public short getwJitterBufferMaxSizeInMs() {
		return wJitterBufferMaxSizeInMs;
	}

	public boolean isbEchoCancellation() {
		return bEchoCancellation;
	}

	public void setbEchoCancellation(boolean bEchoCancellation) {
		this.bEchoCancellation = bEchoCancellation;
	}

	public short getwEchoCancellationTailLength() {
		return wEchoCancellationTailLength;
	}

	public byte getcEncodingQuality() {
		return cEncodingQuality;
	}

	public short getwAudioCaptureBufferSizeInMs() {
		return wAudioCaptureBufferSizeInMs;
	}

	/**
	 * Ports above 32767 read back negative, e.g. 50000 returns -15536; mask with 0xFFFF to get the
	 * port number.
	 */
	public short getwIpPortForRtpAudio() {
		return wIpPortForRtpAudio;
	}

	/**
	 * Changes only this object; the new value shows up in the next toByteArray output.
	 */
	public void setwAudioEncodeSampleRateInHz(short wAudioEncodeSampleRateInHz) {
		this.wAudioEncodeSampleRateInHz = wAudioEncodeSampleRateInHz;
	}

	public boolean isbDisableIntegratedMicrophoneAndSpeaker() {
		return bDisableIntegratedMicrophoneAndSpeaker;
	}

	public boolean isbIsJitterBufferSizeAutomatic() {
		return bIsJitterBufferSizeAutomatic;
	}

	public EncryptionMethod getEncryptionMethod() {
		return EncryptionMethod.get(ucAudioEncryptionMethod);
	}

}
