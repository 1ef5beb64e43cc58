/*
 * Holds the audio format and per-frame sizes for one codec: 16-bit mono samples at 8000, 16000 or
 * 32000 Hz in 5 or 20 ms frames. The constructor stores the frame length and then runs
 * updateEncoderSettings and updateDecoderSettings. Each of these first calls the overridable
 * updateSettings for band, rate and coded size, then derives the frame size in bytes. A subclass
 * can override updateSettings to change encodedSize.
 */
package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.types.LorlelioDefines;

public class CodecHandler {
	protected LorlelioDefines.AudioCodec mAudioCodec;
	/**
	 * Set only on the encoder path to 160, 320 or 640 shorts, which is 20 ms of mono audio at 8,
	 * 16 or 32 kHz (for example 16000 / 50 = 320).
	 */
	protected int codedFrameSizeInShorts;
	protected int encodedSize;
	
	protected static final boolean bigEndian = false;
	
	protected int sampleSizeInBits;
	protected int channels;
	
	/**
	 * The constructor sets this to the sample size in bytes (2), not to the per-frame byte counts
	 * kept in frameSizeEncoder and frameSizeDecoder.
	 */
	protected int frameSize;
	
	protected FrameSizeInMs frameSizeInMs;
	protected int frameSizeEncoder;
	protected int frameSizeDecoder;

	protected Band bandEncoder;
	protected Band bandDecoder;
	
	protected int sampleRateEncoder;
	protected int sampleRateDecoder;

	public enum Band {
		NARROW_BAND,
		WIDE_BAND,
		ULTRA_WIDE_BAND
	}
	
	public enum FrameSizeInMs {
		MS_05,
		MS_20;
	};
	
	public LorlelioDefines.AudioCodec getAudioCodec() {
		return this.mAudioCodec;
	}

	public int getCodedFrameSizeInShorts() {
		return this.codedFrameSizeInShorts;
	}

	public int getEncodedSize() {
		return encodedSize;
	}

	public Band getBandEncoder() {
		return bandEncoder;
	}

	public Band getBandDecoder() {
		return bandDecoder;
	}

	public int getSampleRateEncoder() {
		return sampleRateEncoder;
	}

	public int getSampleRateDecoder() {
		return sampleRateDecoder;
	}

	public int getSampleSizeInBits() {
		return sampleSizeInBits;
	}

	public void setSampleSizeInBits(int sampleSizeInBits) {
		this.sampleSizeInBits = sampleSizeInBits;
	}

	public int getChannels() {
		return channels;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	public int getFrameSizeDecoder() {
		return frameSizeDecoder;
	}

	public int getFrameSizeEncoder() {
		return frameSizeEncoder;
	}

	public int getFrameSizeInMs() {
		switch (frameSizeInMs) {
		case MS_05:
			return 5;
		case MS_20:
			return 20;
		default: // default value is 20ms
			return 20;
		}
	}

	/**
	 * Only stores the new length; frameSizeEncoder and frameSizeDecoder keep their old values
	 * until updateEncoderSettings or updateDecoderSettings runs again.
	 */
	public void setDataPerFrame(FrameSizeInMs frameSizeInMs) {
		this.frameSizeInMs = frameSizeInMs;
	}
	
	public CodecHandler(LorlelioDefines.AudioCodec audioCodec, short sampleRate, FrameSizeInMs frameSizeInMs)
	{
		mAudioCodec = audioCodec;
		int sampleSizeInBytes = 2;
		frameSize = sampleSizeInBytes;
		setSampleSizeInBits(8 * sampleSizeInBytes);
		setChannels(1);
		this.frameSizeInMs = frameSizeInMs;
		// These calls dispatch to updateSettings, so a subclass override runs here before that
		// subclass's own field initializers.
		updateEncoderSettings(sampleRate);
		updateDecoderSettings(sampleRate);
	}
	
	/**
	 * For 5 ms the frame is channels * 2 * (rate / 200) bytes, so 16000 Hz gives 1 * 2 * 80 = 160
	 * bytes.
	 */
	public void updateEncoderSettings(short sampleRate) {
		updateSettings(sampleRate, true);
		// frame size = (sampleRate / MS sec) * channelCount * 2 byte/sample ; 20ms
		// e.g. for 8kHz (8000/(1000/20))*1*2 = 320 bytes or 160 bytes in short
		// e.g. for 16kHz (16000/(1000/20))*1*2 = 640 bytes or 320 bytes in short
		// e.g. for 32kHz (32000/(1000/20))*1*2 = 1280 bytes or 640 bytes in short
		if (frameSizeInMs.equals(FrameSizeInMs.MS_05))
			frameSizeEncoder = getChannels() * 2 * (sampleRate / 200);
		else if (frameSizeInMs.equals(FrameSizeInMs.MS_20))
			frameSizeEncoder = getChannels() * 2 * (sampleRate / 50);
	}
	
	public void updateDecoderSettings(short sampleRate) {
		updateSettings(sampleRate, false);
		// frame size = (sampleRate / MS sec) * channelCount * 2 byte/sample ; 20ms
		// e.g. for 8kHz (8000/(1000/20))*1*2 = 320 bytes or 160 bytes in short
		// e.g. for 16kHz (16000/(1000/20))*1*2 = 640 bytes or 320 bytes in short
		// e.g. for 32kHz (32000/(1000/20))*1*2 = 1280 bytes or 640 bytes in short
		if (frameSizeInMs.equals(FrameSizeInMs.MS_05))
			frameSizeDecoder = getChannels() * 2 * (sampleRate / 200);
		else if (frameSizeInMs.equals(FrameSizeInMs.MS_20))
			frameSizeDecoder = getChannels() * 2 * (sampleRate / 50);
	}
	
	/**
	 * Any rate other than the three cases leaves band, rate and coded size unchanged. A short
	 * holds at most 32767, so 32000 is the highest rate it can carry.
	 */
	protected void updateSettings(short sampleRate, boolean isEncoder) {
		if (isEncoder) {
			switch (sampleRate) {
			case 8000:
				codedFrameSizeInShorts = 160;
				bandEncoder = Band.NARROW_BAND;
				sampleRateEncoder = 8000;
				break;
			case 16000:
				codedFrameSizeInShorts = 320;
				bandEncoder = Band.WIDE_BAND;
				sampleRateEncoder = 16000;
				break;
			case 32000:
				codedFrameSizeInShorts = 640;
				bandEncoder = Band.ULTRA_WIDE_BAND;
				sampleRateEncoder = 32000;
				break;
			}
			
			// Two bytes per short, so 320 shorts at 16 kHz gives 640 bytes.
			encodedSize = codedFrameSizeInShorts * 2;
		}
		else {
			switch (sampleRate) {
			case 8000:
				bandDecoder = Band.NARROW_BAND;
				sampleRateDecoder = 8000;
				break;
			case 16000:
				bandDecoder = Band.WIDE_BAND;
				sampleRateDecoder = 16000;
				break;
			case 32000:
				bandDecoder = Band.ULTRA_WIDE_BAND;
				sampleRateDecoder = 32000;
				break;
			}
		}
	}

	public int getFrameSize()
	{
		return frameSize;
	}

	public void setFrameSize(int frameSize)
	{
		this.frameSize = frameSize;
	}	
}
