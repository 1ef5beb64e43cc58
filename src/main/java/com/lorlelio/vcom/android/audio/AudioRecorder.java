/*
 * Captures microphone audio for sending: run opens a 16-bit mono AudioRecord at the encoder's
 * sample rate, then repeatedly reads one encoder frame and appends it to the shared BufferQueue
 * while recording is on. setStopped and setRecording are meant for other threads, and both flags
 * are volatile so the loop sees their changes. On Jelly Bean and later an acoustic echo canceler
 * is attached to the recorder's session when the device offers one. When the loop ends, run stops
 * and releases the recorder on the same thread.
 */
package com.lorlelio.vcom.android.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.util.Log;

import com.lorvidex.vcom.library.audio.AbstractAudioRecorder;
import com.lorvidex.vcom.library.audio.CodecHandler;
import com.lorvidex.vcom.library.common.BufferQueue;

public class AudioRecorder extends AbstractAudioRecorder implements Runnable {
	private final static String TAG_NAME = "AudioRecorder";
	/**
	 * Replaced in openAndStartAudioRecording by a source chosen from the SDK level.
	 */
	private int audioSource = MediaRecorder.AudioSource.MIC;
	
    private final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private final int audioFormat   = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Fixed at construction from the encoder's sample rate.
     */
    private final int bufferSizeInBytes;
    
    private AudioRecord audioRecord = null;

	/**
	 * Gates only whether frames are queued; reading goes on while it is false, so audio captured
	 * then is dropped rather than buffered.
	 */
	private volatile boolean recording = false;
	/**
	 * Ends run's loop once set; it starts false and only setStopped changes it.
	 */
	private volatile boolean stopThread;
	
	
    public AudioRecorder(CodecHandler codecHandler, BufferQueue sharedBuffer) {
    	super(codecHandler, sharedBuffer);
    	Log.d (TAG_NAME, "AudioRecorder constructor: codecHandler = " + codecHandler + ", sharedBuffer = " + sharedBuffer);
    	// 180 times the platform minimum gives a large capture buffer; for example, a minimum of
    	// 640 bytes yields 115200.
    	bufferSizeInBytes = AudioRecord.getMinBufferSize(codecHandler.getSampleRateEncoder(), channelConfig, audioFormat) * 180;
    }


	
	/***********************************************************************/
	/******************** Common methods for all player/recorders ********************/
	/***********************************************************************/

    public void setStopped (boolean stopThread) {
    	this.stopThread = stopThread;
    }

    public boolean isRecording() {
    	return recording;
    }

    public void setRecording(boolean value) {
    	recording = value;
    }



	/***********************************************************************/
	/********************** Thread-related methods *************************/
	/***********************************************************************/
    
    public void run() 
    {
    	Log.d (TAG_NAME, "AudioRecorder has started: codecHandler = " + codecHandler );
    	
        // One encoder frame; only reads that fill it completely are queued.
        byte msg[] = new byte[codecHandler.getFrameSizeEncoder()];
    	
        // The recorder is created on the worker thread itself, just before the loop starts.
        openAndStartAudioRecording();
        
        while (!stopThread) {
        	if (audioRecord != null) {
	    		// Blocking read that returns the byte count or a negative error code; the length
	    		// check below rejects the latter.
	    		int recvbytes = audioRecord.read(msg, 0, msg.length); 
	    		// Short reads, error codes and reads made while not recording all drop the frame
	    		// and back off for 1 ms.
	    		if (isRecording() &&  recvbytes == msg.length) {
		    		sharedBuffer.append(msg);
	    		}
	    		else {
            		try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
            	}
        	}
    	} 

        closeAudioRecording();
        log("AudioRecord has ended");
    }


    
    
    /***********************************************************************/
	/************************ helper methods *******************************/
	/***********************************************************************/
	
    protected void log (String msg) {
    	Log.d (TAG_NAME, msg);
    }
    

    
    
	/***********************************************************************/
	/******************** Audio-recording-related methods ***************************/
	/***********************************************************************/

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void openAndStartAudioRecording()
	{
		// VOICE_COMMUNICATION exists from Honeycomb on; older releases fall back to the plain
		// microphone.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			audioSource = MediaRecorder.AudioSource.MIC;
		}
		else {
			audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		}

		log("sampleRate = " + codecHandler.getSampleRateEncoder());
		log("channelConfig = " + channelConfig);
		log("audioFormat = " + audioFormat);
		log("bufferSizeInBytes = " + bufferSizeInBytes);
		log("audioSource = " + audioSource);
		
		audioRecord = new AudioRecord(audioSource, codecHandler.getSampleRateEncoder(), AudioFormat.CHANNEL_IN_MONO, audioFormat, bufferSizeInBytes);

		if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
	        	if (AcousticEchoCanceler.isAvailable()) {
	        		// The effect is attached through the recorder's audio session id and enabled;
	        		// no reference to it is kept beyond this block.
	        		AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId()); 
	        		if (aec != null) {
	        			aec.setEnabled(true);
	        			log("AEC state: " + aec.getEnabled());
	        		} else {
	        			log("Failed to creating AEC.");
	        		}
	        	} else {
	        		log("AEC Not Available");
	        	}
	        }
		    log("AudioRecord startRecording");
			audioRecord.startRecording();
		}
		else if (audioRecord == null) {
			Log.e(TAG_NAME, "AudioRecord failed to initialize, could not start recording");
		}
		else {
			Log.e(TAG_NAME, "AudioRecord failed to initialize, could not start recording, state = " + audioRecord.getState());
			// Releasing and nulling makes run skip reads and makes closeAudioRecording do nothing.
			audioRecord.release();
			audioRecord = null;
		}
	}
	
	/**
	 * Stops the recorder if it is recording, then releases it and clears the field; a recorder
	 * that is not initialized is left as it is.
	 */
	public void closeAudioRecording() 
	{
		if (audioRecord != null) {
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            	
				if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                	log("Stopping audioRecord.");
                	audioRecord.stop();
            	}
				
				log("Releasing audioRecord.");
            	audioRecord.release();

            	// The state logged here is read after release.
            	log("AudioRecord state: " + audioRecord.getState());
            	
            	audioRecord = null;
            	log("Done releasing audioRecord.");
			}
		}
	}
	
}
