/*
 * Replaces encodedSize with the byte size of one Speex frame at the chosen quality, read from the
 * narrowband and subband frame-size tables. At 8 kHz only the narrowband entry counts, 16 kHz adds
 * a wideband entry and 32 kHz adds one more subband entry.
 */
package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.types.LorlelioDefines;

import org.xiph.speex.NbEncoder;
import org.xiph.speex.SbEncoder;

public class SpeexHandler extends CodecHandler {
	private int quality = 8;
	
	public SpeexHandler(LorlelioDefines.AudioCodec audioCodec, short sampleRate,
			int quality, FrameSizeInMs frameSize) {
		super(audioCodec, sampleRate, frameSize);
		// The super constructor ran the override while quality was still 0, because field
		// initializers run after it; these calls recompute encodedSize with the given quality.
		updateSettings(sampleRate, quality, true);
		updateSettings(sampleRate, quality, false);
	}

	/**
	 * Quality is stored first so that the override reached through super.updateEncoderSettings
	 * already uses it.
	 */
	public void updateEncoderSettings(short sampleRate, int quality) {
		this.quality = quality;
		super.updateEncoderSettings(sampleRate);
		updateSettings(sampleRate, quality, true);
	}
	
	@Override
	protected void updateSettings(short sampleRate, boolean isEncoder) {
		super.updateSettings(sampleRate, isEncoder);
		
		if (isEncoder) {
			switch (sampleRate) {
			case 8000:
				encodedSize = NbEncoder.NB_FRAME_SIZE[NbEncoder.NB_QUALITY_MAP[quality]];
				break;
			case 16000:
				encodedSize = (SbEncoder.NB_FRAME_SIZE[SbEncoder.NB_QUALITY_MAP[quality]]
						  	+ SbEncoder.SB_FRAME_SIZE[SbEncoder.WB_QUALITY_MAP[quality]]);
				break;
			case 32000:
				encodedSize = (SbEncoder.NB_FRAME_SIZE[SbEncoder.NB_QUALITY_MAP[quality]]
				  			+ SbEncoder.SB_FRAME_SIZE[SbEncoder.WB_QUALITY_MAP[quality]]
				  	  		+ SbEncoder.SB_FRAME_SIZE[SbEncoder.UWB_QUALITY_MAP[quality]]);
				break;
			}
			
			// Rounds bits up to whole bytes: (300 + 7) >> 3 = 38.
			encodedSize = (encodedSize + 7) >> 3;
		}
	}
	
	/**
	 * The override leaves encodedSize alone on the decoder path, so it is filled in here from the
	 * stored quality.
	 */
	private void updateSettings(short sampleRate, int quality, boolean isEncoder) {
		updateSettings(sampleRate, isEncoder);
		
		if (isEncoder) {
			this.quality = quality;
		}
		else {
			switch (sampleRate) {
			case 8000:
				encodedSize = NbEncoder.NB_FRAME_SIZE[NbEncoder.NB_QUALITY_MAP[this.quality]];
				break;
			case 16000:
				encodedSize = (SbEncoder.NB_FRAME_SIZE[SbEncoder.NB_QUALITY_MAP[this.quality]]
						  	+ SbEncoder.SB_FRAME_SIZE[SbEncoder.WB_QUALITY_MAP[this.quality]]);
				break;
			case 32000:
				encodedSize = (SbEncoder.NB_FRAME_SIZE[SbEncoder.NB_QUALITY_MAP[this.quality]]
				  			+ SbEncoder.SB_FRAME_SIZE[SbEncoder.WB_QUALITY_MAP[this.quality]]
				  	  		+ SbEncoder.SB_FRAME_SIZE[SbEncoder.UWB_QUALITY_MAP[this.quality]]);
				break;
			}
			
			encodedSize = (encodedSize + 7) >> 3;
		}
	}
}
