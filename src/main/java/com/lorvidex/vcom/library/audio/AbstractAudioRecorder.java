package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.common.BufferQueue;

/**
 * Base for a capture thread. It writes into sharedBuffer, and its codec can be swapped through
 * setCodecHandler.
 */
public abstract class AbstractAudioRecorder implements Runnable {
    //  Controllers for whether this thread should be exited.
    protected boolean stopThread;
    /**
     * Not recording until setRecording(true) is called.
     */
    protected boolean recording = false;
    protected CodecHandler codecHandler;
    protected BufferQueue sharedBuffer = null;

    public AbstractAudioRecorder(CodecHandler codecHandler, BufferQueue sharedBuffer) {
        this.codecHandler = codecHandler;
        this.sharedBuffer = sharedBuffer;
    }

    /**
     * Tells the thread that it should be ended.
     *
     * @param mute stops recording when true and continues recording when false
     */
    public void setStopped(boolean mute) {
        // True sets stopThread and false clears it. The subclass's run() decides how to respond.
        stopThread = mute;
    }

    /**
     * Returns if we are recording.
     *
     * @return boolean
     */
    public boolean isRecording() {
        return recording;
    }

    /**
     * Tells this thread that it should be actively recording.
     *
     * @param recording the value of our current record status
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    @Override
    public abstract void run();

    public abstract void closeAudioRecording();

    protected abstract void openAndStartAudioRecording();

    /**
     * Opens and starts audio recording; the codec argument is not used here.
     *
     * @param aCodec          codecHandler
     */
    protected void openAndStartAudioRecording(CodecHandler aCodec) {
        // The argument is ignored. Call setCodecHandler first to change the codec.
        openAndStartAudioRecording();
    }

    /**
     * Sets the codec handler
     *
     * @param aCodec codecHandler
     */
    public void setCodecHandler(CodecHandler aCodec) {
        codecHandler = aCodec;
    }

    protected abstract void log(String message);
}
