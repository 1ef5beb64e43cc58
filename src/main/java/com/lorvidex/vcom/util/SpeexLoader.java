package com.lorvidex.vcom.util;

import com.lorvidex.vcom.library.common.Debug;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

/**
 * Speex encoder for AudioTx and decoder for AudioRx, looked up by reflection in
 * NetworkEventHandler, on JSpeex (no native library). JSpeex is the codec only: echo
 * cancellation, AGC and their settings are left to the platform's capture path, and voice
 * activity is estimated from the PCM energy. One instance serves the Tx, Rx and main threads,
 * so the encoder and the decoder each have a lock.
 */
public class SpeexLoader
{
	private final Object encoderLock = new Object();
	private final Object decoderLock = new Object();
	private SpeexEncoder encoder = null;
	private SpeexDecoder decoder = null;

	/** Speex mode for a sample rate: 0 narrow band (8 kHz), 1 wide band (16 kHz), 2 ultra-wide band (32 kHz) */
	private static int getMode(int sampleRate)
	{
		return (sampleRate >= 32000) ? 2 : ((sampleRate >= 16000) ? 1 : 0);
	}

	/**
	 * The server's quality runs from -8, so 8 is added as for SpeexHandler (0..10).
	 */
	public void initEncoder(int sampleRate, int encodingQuality, int encodingComplexity, boolean echoCancellationEnabled,
			boolean variableBitRate, boolean agcEnable, int agcThreshold, boolean bDVAD, int codedFrameSizeInShorts,
			int echoCancellationTailLength)
	{
		int quality = Math.max(0, Math.min(10, encodingQuality + 8));
		SpeexEncoder newEncoder = new SpeexEncoder();
		newEncoder.init(getMode(sampleRate), quality, sampleRate, 1);
		if (encodingComplexity > 0) {
			newEncoder.getEncoder().setComplexity(encodingComplexity);
		}
		if (variableBitRate) {
			newEncoder.getEncoder().setVbr(true);
			newEncoder.getEncoder().setVbrQuality(quality);
		}
		synchronized (encoderLock) {
			encoder = newEncoder;
		}
	}

	/**
	 * Encodes one frame of 16-bit little-endian PCM into encodedData.
	 *
	 * @return { encoded size in bytes, 1 if voice is active else 0 }; size 0 when no encoder is
	 * ready, the frame does not have the encoder's size or the result does not fit encodedData
	 */
	public int[] encode(byte[] rawData, int rawDataSize, byte[] encodedData)
	{
		int[] result = { 0, isVoiceActive(rawData, rawDataSize) ? 1 : 0 };

		synchronized (encoderLock) {
			if (encoder == null || rawDataSize != 2 * encoder.getFrameSize()) {
				return result;
			}
			encoder.processData(rawData, 0, rawDataSize);
			if (encoder.getProcessedDataByteSize() <= encodedData.length) {
				result[0] = encoder.getProcessedData(encodedData, 0);
			} else {
				Debug.outputDebugMessage("SpeexLoader: encoded frame larger than " + encodedData.length + " bytes dropped");
				encoder.getProcessedData(new byte[encoder.getProcessedDataByteSize()], 0);
			}
		}
		return result;
	}

	public void finalizeEncoder()
	{
		synchronized (encoderLock) {
			encoder = null;
		}
	}

	public void initDecoder(int sampleRate)
	{
		SpeexDecoder newDecoder = new SpeexDecoder();
		newDecoder.init(getMode(sampleRate), sampleRate, 1, true);
		synchronized (decoderLock) {
			decoder = newDecoder;
		}
	}

	/**
	 * Decodes one Speex frame into decodedData; null encodedData conceals a lost frame.
	 *
	 * @return the number of samples decoded, 0 when no decoder is ready or the frame is corrupt
	 */
	public int decode(byte[] encodedData, int encodedDataSize, short[] decodedData)
	{
		synchronized (decoderLock) {
			if (decoder == null) {
				return 0;
			}
			try {
				if (encodedData == null) {
					decoder.processData(true);
				} else {
					decoder.processData(encodedData, 0, encodedDataSize);
				}
			} catch (Exception e) {
				Debug.outputDebugMessage("SpeexLoader: decoding failed: " + e.getMessage());
				return 0;
			}
			return decoder.getProcessedData(decodedData, 0);
		}
	}

	public void finalizeDecoder()
	{
		synchronized (decoderLock) {
			decoder = null;
		}
	}

	/**
	 * The PCM activity estimate AudioTx uses for its PCM codecs: mean energy of the samples
	 * against a fixed threshold (summed in a long, as 640 loud samples overflow an int).
	 */
	private static boolean isVoiceActive(byte[] rawData, int rawDataSize)
	{
		long iActivityLevel = 0;
		for (int i = 0; i + 1 < rawDataSize; i += 2) {
			int sample = (rawData[i] & 0xFF) + (rawData[i + 1] << 8);
			iActivityLevel += (sample * sample) >> 8;
		}
		return iActivityLevel >= (rawDataSize / 2) * 130;
	}
}
