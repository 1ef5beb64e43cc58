/*
 * Plays decoded audio: a worker thread pulls fixed-size frames from a shared BufferQueue and
 * writes them to an AudioTrack on the voice-call stream as 16-bit mono PCM.
 * openAndStartAudioPlayback creates and starts the track, and run writes to it only while it
 * exists and isPlaying() is true; frames read at other times are dropped. The loop runs until
 * stopThread is set, and then run releases the track through closeAudioPlayback. cleanLine
 * discards data already queued in the track without stopping playback.
 */
package com.lorlelio.vcom.android.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.lorvidex.vcom.library.audio.AbstractAudioPlayer;
import com.lorvidex.vcom.library.audio.CodecHandler;
import com.lorvidex.vcom.library.common.BufferQueue;

public class AudioPlayer extends AbstractAudioPlayer implements Runnable {
	private static final String LOG_TAG = "AudioPlayer";

	/**
	 * Voice-call stream, so playback follows the in-call volume.
	 */
	private final int streamType = AudioManager.STREAM_VOICE_CALL;
	private final int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
	private final int audioFormat   = AudioFormat.ENCODING_PCM_16BIT;
	private final int mode          = AudioTrack.MODE_STREAM;
    /**
     * Set by openAndStartAudioPlayback to the platform minimum for the decoder's sample rate; zero
     * until then.
     */
    private int bufferSizeInBytes;
    
    private AudioTrack audioTrack = null;

    
	public AudioPlayer (CodecHandler codecHandler, BufferQueue sharedBuffer, boolean stereoRequested) {
		super(sharedBuffer, codecHandler, stereoRequested);
	}	


	
	/***********************************************************************/
	/******************** Thread-related methods ***************************/
	/***********************************************************************/

	public void run() { 
		Log.d (LOG_TAG, "AudioPlayer has started");
		
        // One decoder frame; each read from the queue and each write to the track moves exactly
        // this many bytes.
        byte msg[] = new byte[codecHandler.getFrameSizeDecoder()];
        
        while (!stopThread) {
        	// While the base class reports buffering, nothing is consumed so the queue can fill;
        	// the 10 ms sleep keeps this wait from spinning.
        	if (isPausedForBuffering()) {
        		try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        		continue;
        	}
        	
        	// Strictly greater: with a 320-byte frame, a count of exactly 320 still waits, while
        	// 321 reads one frame.
        	if (sharedBuffer.getCount() > msg.length) {
        		sharedBuffer.read(msg);
        		
        		// The frame has already left the queue here, so when not playing or without an
        		// initialized track it is discarded rather than kept for later.
        		if (isPlaying()) {
        				if (audioTrack != null) {
	        				if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
	    	        			// In stream mode this write blocks until the track has room, which
	    	        			// paces the loop to the playback rate.
	    	        			audioTrack.write(msg, 0, msg.length);
	    	        		}
	    	        	}
        		}
        	}
        	else {
	        	// Just let the thread sleep a while if there is nothing to do.
	            try { Thread.sleep(10); } catch(InterruptedException ie) { }
			}
        } 
        
		// Runs on this thread once the loop ends, so the track is released by the same thread that
		// wrote to it.
		closeAudioPlayback();
		
		Log.d (LOG_TAG, "AudioPlayback has ended");
	}

        

	/***********************************************************************/
	/************************ helper methods *******************************/
	/***********************************************************************/
	
	protected void log (String msg) {
		Log.d (LOG_TAG, msg);
	}
    


	/***********************************************************************/
	/******************** Audio-playback-related methods ***************************/
	/***********************************************************************/	
    
    /**
     * Create and run a data stream to the speakers.
     */
	public void openAndStartAudioPlayback (CodecHandler codecHandler)
	{		
	    this.codecHandler = codecHandler;
        // Buffer sized at the platform minimum for this rate in mono 16-bit, keeping output
        // latency low.
        bufferSizeInBytes = AudioTrack.getMinBufferSize(codecHandler.getSampleRateDecoder(), channelConfig, audioFormat);

        audioTrack = new AudioTrack(streamType, codecHandler.getSampleRateDecoder(), channelConfig, audioFormat, bufferSizeInBytes, mode);

        // On failed initialization the track is released and nulled, so run skips writing and
        // closeAudioPlayback does nothing.
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
        	Log.w(LOG_TAG, "Unable to get open audiotrack");
        	audioTrack.release();
        	audioTrack = null;
        	return;
        }
        
        log("Opening source data line with band = " + codecHandler.getBandDecoder());
        audioTrack.play();
    }
	
	/**
	 * Stops and flushes the track only if it is playing, then releases it and clears the field; a
	 * track that is not initialized is left as it is.
	 */
	public void closeAudioPlayback() {
		if (audioTrack != null) {
			if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				
				if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					log("Stopping audioTrack.");
            		audioTrack.stop();

            		log("Flushing audioTrack.");
            		// Flushing after stop drops written data that has not been played yet.
            		audioTrack.flush();
            	}
				
				log("Releasing audioTrack.");
            	audioTrack.release();
            	audioTrack = null;
            	
            	log("Done releasing audioTrack.");
			}
		}
	}
	
	public void setVolume(float volume) {
		
	}
	
	/**
     * Clears the source data line of any pending/queued data.
     */
	public void cleanLine()
	{
		if (audioTrack != null) {
			if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
	        	log("Flushing audioTrack.");
				// A playing track ignores flush, so it is paused around the flush.
				if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					audioTrack.pause();
					audioTrack.flush();
					audioTrack.play();
				}
				else {
		    		audioTrack.flush();
				}
			}
		}
	}


}
