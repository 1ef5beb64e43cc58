package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.library.common.CRC16;
import com.lorvidex.vcom.library.common.ClientStatistics;
import com.lorvidex.vcom.library.common.VCOMLogger;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.AudioOptions;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.network.AudioSocket;
import com.lorvidex.vcom.library.network.ConnectionThread;
import com.lorvidex.vcom.library.types.AudioFrame;
import com.lorvidex.vcom.library.types.AudioPacket;
import com.lorvidex.vcom.library.types.EncryptionMethod;
import com.lorvidex.vcom.library.types.LorlelioDefines.AudioCodec;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Thread responsible for receiving audio over UDP and handing it to the audio player.
 * Packets (AudioTx's layout) are checked, put back in sequence, decrypted and decoded into the
 * shared buffer that the player thread, started and stopped here, plays from.
 */
public class AudioRx implements Runnable {
    private static final int        RECEIVE_TIMEOUT_IN_MS       = 250;  // keeps stopThread checked well within the 2 s join
    private static final int        AUDIO_PACKET_HEADER_SIZE    = 8;    // client index, CRC, timestamp
    private static final int        AUDIO_STOPPED_MESSAGE_SIZE  = 2;    // the sender's client index only
    private static final int        MAX_PACKET_ID_GAP           = 50;   // further off, the sender has restarted its packet ids

    private volatile boolean                stopThread;
    private boolean                         running;

    protected AudioSocket                   audioSocket;
    private ClientStatistics                clientStatistics;
    private ConfigurationData               configurationData;
    private CodecHandler                    mCodecHandler;
    private Object                          speexLoaderInstance;
    private Method                          methodInitDecoder;
    private Method                          methodDecode;
    private Method                          methodFinalizeDecoder;
    private Object                          cryptoInstance;
    private Method                          methodDecrypt;
    private AbstractAudioPlayer             audioPlayer;
    private Thread                          audioPlayerThread       = null;
    private VCOMLogger                      logger;

    // Shared buffer for audio, used to transfer audio between
    // AudioRx thread and audio player thread
    protected BufferQueue                   sharedBuffer;

    private EncryptionMethod                encryptionMethod;
    private byte[]                          key;                    // the fixed all-zero key of AudioTx

    private AudioPacketResequencer          resequencer;
    private short                           expectedPacketId;
    private boolean                         resync                  = true;  // take the next packet's id as expected

    private int                             jitterBufferMinSize;    // in bytes of decoded audio
    private int                             jitterBufferMaxSize;
    private long                            lastArrivalInMs         = 0;

    public AudioRx(AudioSocket audioSocket,
                   ClientStatistics clientStatistics,
                   ConfigurationData configurationData,
                   CodecHandler codecHandler,
                   Object speexLoaderInstance,
                   Method methodInitDecoder,
                   Method methodDecode,
                   Method methodFinalizeDecoder,
                   Object cryptoInstance,
                   Method methodDecrypt,
                   AbstractAudioPlayer audioPlayer,
                   VCOMLogger logger,
                   BufferQueue sharedBuffer)
    {
        this.audioSocket                = audioSocket;
        this.clientStatistics           = clientStatistics;
        this.configurationData          = configurationData;
        this.mCodecHandler              = codecHandler;
        this.speexLoaderInstance        = speexLoaderInstance;
        this.methodInitDecoder          = methodInitDecoder;
        this.methodDecode               = methodDecode;
        this.methodFinalizeDecoder      = methodFinalizeDecoder;
        this.cryptoInstance             = cryptoInstance;
        this.methodDecrypt              = methodDecrypt;
        this.audioPlayer                = audioPlayer;
        this.logger                     = logger;
        this.sharedBuffer               = sharedBuffer;
    }

    public void stopThread()
    {
        stopThread = true;
    }

    /**
     * Restart audio playback (ex: when codec changes)
     * @param packetId |sequential packet id expected next, -1 to take it from the next packet
     * @param codecHandler |new codec handler, or null to keep the current one
     */
    public synchronized void restartAudio(short packetId, CodecHandler codecHandler)
    {
        logger.debug("AudioRx: Restarting audioRx...");
        if (running) {
            stopAudio();
        }
        if (null != codecHandler) {
            this.mCodecHandler = codecHandler;
        }
        if (running) {
            startAudio();
        }
        resync = (packetId == -1);
        expectedPacketId = packetId;
    }

    /**
     * The sender restarts its packet ids: restart audio and take the id of the next packet
     */
    public void prepareForPacketIdReset(CodecHandler codecHandler)
    {
        restartAudio((short) -1, codecHandler);
    }

    /**
     * Receives until stopped, the socket closes or all connection threads are killed.
     */
    @Override
    public void run()
    {
        logger.debug("AudioRx: Starting audio Rx thread");

        audioSocket.setTimeOut(RECEIVE_TIMEOUT_IN_MS);
        synchronized (this) {
            startAudio();
            running = true;
        }

        while (!stopThread && !ConnectionThread.getKillAllConnectionThreads()) {
            ByteBuffer bb;
            try {
                bb = audioSocket.receive();
            } catch (Exception ex) {
                if (audioSocket.isClosed()) {
                    break;
                }
                logger.error("AudioRx: " + ex.getMessage());
                continue;
            }

            if (bb == null) {
                // Nothing for a while: the next packet's arrival says nothing about jitter
                lastArrivalInMs = 0;
                continue;
            }

            synchronized (this) {
                if (bb.remaining() == AUDIO_STOPPED_MESSAGE_SIZE) {
                    playOutSavedPackets();
                } else if (bb.remaining() >= AUDIO_PACKET_HEADER_SIZE + AudioFrame.AUDIO_PACKET_HEADER_SIZE) {
                    receivePacket(bb);
                }
                // else keep alive
            }
        }

        synchronized (this) {
            running = false;
            stopAudio();
        }
        logger.debug("AudioRx: AudioRx has ended");
    }

    /**
     * Reads the settings, initializes the decoder and starts the audio player thread
     */
    private void startAudio()
    {
        AudioOptions audioOptions = configurationData.getAudioOptions();

        this.encryptionMethod = audioOptions.getEncryptionMethod();
        this.key = new byte[(encryptionMethod == EncryptionMethod.AES_FIXED_128_BIT_KEY) ? 16 : 32];
        // A depth of at least 1, so a packet ahead is always saved before the closest one is taken
        resequencer = new AudioPacketResequencer((byte) Math.max(1, audioOptions.getUcAudioPacketResequencerMaxDepth()));
        jitterBufferMinSize = bytesForMs(audioOptions.getwJitterBufferMinSizeInMs());
        jitterBufferMaxSize = bytesForMs(audioOptions.getwJitterBufferMaxSizeInMs());

        try {
            methodInitDecoder.invoke(speexLoaderInstance, mCodecHandler.getSampleRateDecoder());
        } catch (Exception e) {
            logger.error("AudioRx: Failed to initialize decoder: " + e);
        }

        audioPlayer.openAndStartAudioPlayback(mCodecHandler);
        audioPlayer.setStopped(false);
        audioPlayer.setPausedForBuffering(jitterBufferMinSize > 0);
        audioPlayerThread = new Thread(audioPlayer, "AudioPlayer");
        audioPlayerThread.start();
    }

    /**
     * Stops the audio player thread, finalizes the decoder and drops the audio held
     */
    private void stopAudio()
    {
        audioPlayer.setStopped(true);
        try {
            audioPlayerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            methodFinalizeDecoder.invoke(speexLoaderInstance);
        } catch (Exception e) {
            logger.error("AudioRx: Failed to finalize decoder: " + e);
        }

        sharedBuffer.clear();
        resequencer.flush();
        lastArrivalInMs = 0;
    }

    private int bytesForMs(int ms)
    {
        return ms * mCodecHandler.getFrameSizeDecoder() / mCodecHandler.getFrameSizeInMs();
    }

    private void receivePacket(ByteBuffer bb)
    {
        byte[] data = new byte[bb.remaining()];
        bb.get(data);

        // CRC16 over the packet with its CRC field zero, as AudioTx builds it
        ByteBuffer packetBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        short crc = packetBuffer.getShort(2);
        packetBuffer.putShort(2, (short) 0);
        if (CRC16.computeCRC16(CRC16.w_CRC_SEED_VALUE, data) != crc) {
            logger.error("AudioRx: Audio packet with a wrong CRC dropped");
            return;
        }

        // Count the frames by walking their lengths
        short numFrames = 0;
        for (int pos = AUDIO_PACKET_HEADER_SIZE; pos + AudioFrame.AUDIO_PACKET_HEADER_SIZE <= data.length; numFrames++) {
            pos += Math.max(AudioFrame.AUDIO_PACKET_HEADER_SIZE, packetBuffer.getShort(pos) & 0xFFFF);
        }

        AudioPacket packet;
        try {
            packet = new AudioPacket(packetBuffer, numFrames);
        } catch (Exception e) {
            logger.error("AudioRx: " + e.getMessage());
            return;
        }

        clientStatistics.addUiCumulativePacketsReceived(1);
        long now = System.currentTimeMillis();
        if (lastArrivalInMs != 0) {
            int jitter = (int) Math.abs(now - lastArrivalInMs - numFrames * mCodecHandler.getFrameSizeInMs());
            if (jitter > clientStatistics.getMaxJitterInMs()) {
                clientStatistics.setMaxJitterInMs(jitter);
            }
        }
        lastArrivalInMs = now;

        short packetId = packet.getAudioframe(0).getSequentialPacketId();
        if (resync) {
            // A new stream: let the buffer fill up to the jitter buffer minimum before playing
            resync = false;
            expectedPacketId = packetId;
            audioPlayer.setPausedForBuffering(jitterBufferMinSize > 0);
        }

        short diff = (short) (packetId - expectedPacketId);
        if (diff == 0) {
            play(packet);
            playSavedPacketsInSequence();
        } else if (diff > 0 && diff <= MAX_PACKET_ID_GAP) {
            // Ahead: wait for the missing ones until the resequencer is full
            resequencer.saveOutOfSequencePacket(packet);
            if (resequencer.getNumSavedPackets() >= resequencer.getDepth()) {
                AudioPacket closest = resequencer.findClosestPacket(expectedPacketId);
                clientStatistics.addUiCumulativeReceivePacketsLost((short) (closest.getAudioframe(0).getSequentialPacketId() - expectedPacketId));
                play(closest);
                playSavedPacketsInSequence();
            }
        } else if (diff < 0 && diff >= -MAX_PACKET_ID_GAP) {
            // Duplicate or too late: already played or given up
        } else {
            logger.debug("AudioRx: Packet id " + packetId + " instead of " + expectedPacketId + ", resynchronizing");
            resequencer.flush();
            play(packet);
        }
    }

    private void playSavedPacketsInSequence()
    {
        AudioPacket packet;
        while ((packet = resequencer.findExactPacket(expectedPacketId)) != null) {
            play(packet);
        }
    }

    /**
     * The sender has stopped: play what the resequencer still holds and take the id of the next packet
     */
    private void playOutSavedPackets()
    {
        AudioPacket packet;
        while ((packet = resequencer.findClosestPacket(expectedPacketId)) != null) {
            play(packet);
        }
        resync = true;
        lastArrivalInMs = 0;
        audioPlayer.setPausedForBuffering(false);
    }

    /**
     * Decrypts and decodes the frames of a packet into the shared buffer
     */
    private void play(AudioPacket packet)
    {
        for (int i = 0; ; i++) {
            AudioFrame frame;
            try {
                frame = packet.getAudioframe(i);
            } catch (IndexOutOfBoundsException e) {
                break;
            }
            expectedPacketId = (short) (frame.getSequentialPacketId() + 1);

            byte[] data = frame.getAudioBuffer();
            clientStatistics.addUiCumulativeReceiveBytesBeforeDecoding(data.length);
            try {
                if (encryptionMethod != EncryptionMethod.NO_ENCRYPTION) {
                    data = (byte[]) methodDecrypt.invoke(cryptoInstance, data, key);
                }
                data = decode(data);
            } catch (Exception e) {
                logger.error("AudioRx: Failed to decrypt or decode audio frame: " + e);
                continue;
            }
            if (data == null) {
                continue;
            }
            clientStatistics.addUiCumulativeReceiveBytesAfterDecoding(data.length);
            clientStatistics.addUiCumulativeReceiveBytesAfterResampling(data.length);  // no resampling
            sharedBuffer.append(data);
        }

        int bufferedBytes = sharedBuffer.getCount();
        if (jitterBufferMaxSize > 0 && bufferedBytes > jitterBufferMaxSize) {
            // Too far behind: drop the oldest audio, whole frames
            int frameSize = mCodecHandler.getFrameSizeDecoder();
            sharedBuffer.read(new byte[(bufferedBytes - jitterBufferMaxSize + frameSize - 1) / frameSize * frameSize]);
            bufferedBytes = sharedBuffer.getCount();
        }
        if (audioPlayer.isPausedForBuffering() && bufferedBytes >= jitterBufferMinSize) {
            audioPlayer.setPausedForBuffering(false);
        }
        clientStatistics.setwJitterBufferSizeInMs(bufferedBytes * mCodecHandler.getFrameSizeInMs() / mCodecHandler.getFrameSizeDecoder());
    }

    /**
     * @return 16-bit little-endian PCM, or null if the codec is not supported
     */
    private byte[] decode(byte[] data) throws Exception
    {
        AudioCodec codec = mCodecHandler.getAudioCodec();
        if (codec.equals(AudioCodec.PCM_20MS_CODEC) || codec.equals(AudioCodec.PCM_5MS_CODEC)) {
            return data;
        }
        if (codec.equals(AudioCodec.SPEEX_AUDIO_CODEC)) {
            short[] samples = new short[mCodecHandler.getFrameSizeDecoder() / 2];
            int numSamples = (Integer) methodDecode.invoke(speexLoaderInstance, data, data.length, samples);
            ByteBuffer pcm = ByteBuffer.allocate(numSamples * 2).order(ByteOrder.LITTLE_ENDIAN);
            pcm.asShortBuffer().put(samples, 0, numSamples);
            return pcm.array();
        }
        logger.error("Audio error: " + codec + " is not supported");
        return null;
    }
}
