package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.common.BufferQueue;

/**
 * Base for a playback thread. Its run() reads audio from sharedBuffer and decodes it with
 * codecHandler. The state flags are plain fields changed only through these setters.
 */
public abstract class AbstractAudioPlayer implements Runnable {

    protected BufferQueue sharedBuffer;
    protected CodecHandler codecHandler;
    protected boolean stopThread;
    protected boolean pausedForBuffering;
    protected boolean playing;

    public boolean isPausedForBuffering() {
        return pausedForBuffering;
    }

    public void setPausedForBuffering(boolean pausedForBuffering) {
        this.pausedForBuffering = pausedForBuffering;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isStopped() {
        return stopThread;
    }

    /**
     * Only sets the flag that isStopped reports. The subclass's run() decides when to act on it.
     */
    public void setStopped(boolean stopped) {
        this.stopThread = stopped;
    }

    /**
     * AbstractAudioPlayer Constructor
     *
     * @param sharedBuffer the incoming audio (queue)
     * @param codecHandler the audio utilities instance
     * @param playing      the initial playing state
     */
    public AbstractAudioPlayer(BufferQueue sharedBuffer, CodecHandler codecHandler, boolean playing) {
        // A player starts neither stopped nor paused for buffering. Only the playing state comes
        // from the caller.
        this.sharedBuffer = sharedBuffer;
        this.codecHandler = codecHandler;
        this.stopThread = false;
        this.pausedForBuffering = false;
        this.playing = playing;
    }

    /**
     * Generic log data to the console
     *
     * @param message the message to display
     */
    protected abstract void log(String message);

    @Override
    public abstract void run();

    /**
     * Closes all lines/mixers and frees system/memory resources
     */
    public abstract void closeAudioPlayback();

    /**
     * Opens a line for the specified Codec
     * @param aCodec  the specified codec
     */
    public abstract void openAndStartAudioPlayback(CodecHandler aCodec);

    public abstract void cleanLine();

    public abstract void setVolume(float level);
}
