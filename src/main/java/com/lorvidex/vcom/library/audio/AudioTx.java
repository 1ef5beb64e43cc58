/*
 * Moves captured audio from a shared buffer filled by a separate recorder thread to a UDP socket.
 * Each frame is encoded either through a reflectively supplied encoder or sent as raw PCM with an
 * energy-based voice check, then optionally AES-encrypted, batched into numbered packets with a
 * CRC and sent. run() initializes the encoder and encryption before starting the recorder thread,
 * and sends one-byte keep-alives when idle. setRecording() and the silence logic set a flag that
 * makes the loop send a client-id stop message. restartAudio() stops and joins the recorder,
 * reinitializes, then starts a new recorder thread.
 */
package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.library.common.CRC16;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.ClientStatistics;
import com.lorvidex.vcom.library.common.ElapsedTime;
import com.lorvidex.vcom.library.common.VCOMLogger;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.network.AudioSocket;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.network.ConnectionThread;
import com.lorvidex.vcom.library.types.AudioPacket;
import com.lorvidex.vcom.library.types.EncryptionMethod;
import com.lorvidex.vcom.library.types.LorlelioDefines.AudioCodec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Thread responsible for recording audio and transmitting over UDP
 */
public class AudioTx implements Runnable {
    /**
     * Keep-alive interval for the ElapsedTime in run(); any successful send resets that timer, so
     * keep-alives only go out after a full second without other traffic.
     */
    private static final int	    MAX_IDLE_TIME_IN_MS		    = 1000;	// Send keep alive every 1 second
    /**
     * 16-byte key chosen by setEncryption() for AES_FIXED_128_BIT_KEY when no explicit key is
     * given.
     */
    private static byte[]			fixedKey128					= { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00    };
    /**
     * 32-byte key chosen by setEncryption() for AES_FIXED_256_BIT_KEY when no explicit key is
     * given.
     */
    private static byte[]			fixedKey256					= { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00                                                   };

    /**
     * Set by setEncryption(); any value other than NO_ENCRYPTION makes run() pass every encoded
     * frame through encrypt().
     */
    private EncryptionMethod                encryptionMethod;
    /**
     * Last voice-activity state reported to the client; every change goes through
     * sendVoiceActivity() so the client sees each transition once.
     */
    private boolean                         m_bVoiceActivityDetected;
    /**
     * Two bytes holding clientId in little-endian order, built once in init(); for example
     * clientId 0x0102 gives bytes 0x02, 0x01.
     */
    private byte[]                          dataStopMessage;
    private volatile boolean                stopThread;
    private boolean                         sendClosingVoiceActivity;
    /**
     * A packet is emitted when mFrameCount reaches this value, and sequentialPacketId advances by
     * the same amount.
     */
    private short                           m_ucFramesPerPacket;     // number of frames per packet

    /**
     * Written by setRecording() and by the silence logic, and consumed at the top of the run()
     * loop, which sends the stop message and clears it.
     */
    private volatile boolean                sendAudioStoppedMessage  = false;

    /** Instance of codec handler */
    private CodecHandler mCodecHandler = null;
    /** Indicates whether the audio encoder has been finalized */
    private AtomicBoolean					encoderFinalized		= new AtomicBoolean(true);

    /** Indicates the current audio packet frame count */
    private int								mFrameCount				= 0;

    /** List of encoded audio frames pending packetization */
    protected CopyOnWriteArrayList<byte[]>	mDataList				= new CopyOnWriteArrayList<>();

    private final short				        AES_DEFAULT_KEYLENGTH	= 16;
    private final short				        AES_MIN_KEYLENGTH		= 16;
    private final short				        AES_BLOCKSIZE			= 16;
    private final short				        AES_MAX_KEYLENGTH		= 32;
    /**
     * Sized for the largest AES key, but setEncryption() replaces the reference rather than
     * filling this array.
     */
    private byte[]					        key						= new byte[AES_MAX_KEYLENGTH];
    /**
     * Initial counter block passed as the CTR IV on each encrypt() call; zeroed by
     * setEncryption().
     */
    private byte[]					        counter					= new byte[AES_BLOCKSIZE];

    /** UDP socket for audio streaming */
    protected AudioSocket					audioSocket;

    /**
     * Written into the stop message and into every AudioPacket header.
     */
    private short							clientId;


    // Shared buffer for audio, used to transfer audio between
    // audio recorder thread and AudioTx thread
    protected BufferQueue sharedBuffer       = null;

    /**
     * Starts at 1 and advances by frames per packet, e.g. 3 frames per packet gives 1, 4, 7; short
     * arithmetic wraps past 32767 to negative values.
     */
    private short							sequentialPacketId;

    private Client                          client;
    private ClientStatistics                clientStatistics;
    /**
     * Target object for the three reflective encoder methods; cleared by cleanup() after the
     * encoder is finalized.
     */
    private Object                          speexLoaderInstance     = null;
    private Method                          methodInitEncoder;
    private Method                          methodEncode;
    private Method                          methodFinalizeEncoder;
    /**
     * When methodEncrypt is null, encrypt() falls back to the platform AES/CTR cipher instead of
     * invoking this object.
     */
    private Object                          cryptoInstance          = null;
    private Method                          methodEncrypt;
    private VCOMLogger                      logger;

    /** Reference to audio recorder, which implements Runnable */
    private AbstractAudioRecorder			    audioRecorder			= null;
    /**
     * Created by run() and again by every restartAudio(); both stop paths join it before touching
     * the encoder.
     */
    private Thread							audioRecordThread		= null;

    /**
     * Constructor
     * @param audioSocket |UDP Socket for audio streaming
     * @param client |configuration and client options
     * @param clientStatistics |referenced in AudioTx
     * @param speexLoaderInstance |used to initEncoder, encode, and finalizeEncoder
     * @param methodInitEncoder |used to initEncoder
     * @param methodEncode |used to encode
     * @param methodFinalizeEncoder |used to finalizeEncoder
     * @param cryptoInstance |used for encryption
     * @param methodEncrypt  |used for encryption
     * @param logger |logging phases of initEncoder

     */
    public AudioTx(AudioSocket audioSocket,
                   short clientId,
                   CodecHandler codecHandler,
                   Client client,
                   ClientStatistics clientStatistics,
                   Object speexLoaderInstance,
                   Method methodInitEncoder,
                   Method methodEncode,
                   Method methodFinalizeEncoder,
                   Object cryptoInstance,
                   Method methodEncrypt,
                   AbstractAudioRecorder audioRecorder,
                   VCOMLogger logger,
                   BufferQueue sharedBuffer)
    {
        this.audioSocket                = audioSocket;
        this.mCodecHandler              = codecHandler;
        this.clientId                   = clientId;
        this.client                     = client;
        this.clientStatistics           = clientStatistics;
        this.speexLoaderInstance        = speexLoaderInstance;
        this.methodInitEncoder          = methodInitEncoder;
        this.methodEncode               = methodEncode;
        this.methodFinalizeEncoder      = methodFinalizeEncoder;
        this.cryptoInstance             = cryptoInstance;
        this.methodEncrypt              = methodEncrypt;
        this.logger                     = logger;
        this.audioRecorder              = audioRecorder;
        this.sharedBuffer               = sharedBuffer;

        // Packet numbering starts at 1; restartAudio(true) resets it to the same value.
        sequentialPacketId = 1;
        // Must follow the clientId assignment, because init() serializes clientId into the stop
        // message.
        init();
    }

    public short getSequentialPacketId()
    {
        return sequentialPacketId;
    }

    /**
     * Only sets the flag; the loop sees it at its next iteration, at most after a 1 ms sleep, then
     * stops and joins the recorder and finalizes the encoder.
     */
    public void stopThread()
    {
        stopThread = true;
    }

    private void init()
    {
        // Create "stop audio" message
        ByteBuffer bb = ByteBuffer.allocate(2);
        // Little-endian order fixes the byte layout of the stop message independently of the JVM
        // default.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort(clientId);
        dataStopMessage = bb.array();

        m_bVoiceActivityDetected       = false;
        sendClosingVoiceActivity       = false;
    }

    public void restartAudio(boolean reinit)
    {
        // Keeps the current codec handler.
        restartAudio(reinit, null);
    }

    /**
     * Expects run() to have started the recorder thread already, since it stops and joins
     * audioRecordThread before anything else.
     */
    public void restartAudio(boolean reinit, CodecHandler codecHandler)
    {
        logger.debug("AudioTx: Restarting audioTx...");

        // Restart audio transmission (ex: when codec changes)
        audioRecorder.setStopped(true);
        try {
            // Waits for the recorder to exit so it no longer writes into the shared buffer while
            // the buffer is cleared and the encoder is swapped.
            audioRecordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Must come before initEncoder() below, which returns early unless encoderFinalized is
        // true.
        finalizeEncoder();

        logger.debug("AudioTx: Clearing shared buffer");

        // Reset the audio buffers and data list
        sharedBuffer.clear();
        // Drops frames of a half-built packet so the next packet starts with a fresh frame count.
        mDataList.clear();
        mFrameCount = 0;

        // Without reinit, numbering continues from the last sent packet.
        if (reinit) {
            // Reset the sequential packet Id
            sequentialPacketId = 1;
        }

        // If a new codec handler is specified, replace the current one
        if (null != codecHandler) {
            this.mCodecHandler = codecHandler;
        }

        // Check if we are using Speex audio codec
        if (this.mCodecHandler instanceof SpeexHandler) {
            ((SpeexHandler) this.mCodecHandler).updateEncoderSettings(client.getConfigurationData().getAudioOptions().
                    getwAudioEncodeSampleRateInHz(), client.getConfigurationData().getAudioOptions().getcEncodingQuality() + 8);
        } else {
            // Other handlers take only the sample rate; the Speex branch above also passes the
            // configured quality plus 8, e.g. quality 2 becomes 10.
            this.mCodecHandler.updateEncoderSettings(client.getConfigurationData().getAudioOptions().
                    getwAudioEncodeSampleRateInHz());
        }

        // Update the audio recorder codec handler
        audioRecorder.setCodecHandler(this.mCodecHandler);

        // Reread because a restart can follow a configuration change.
        this.m_ucFramesPerPacket = client.getConfigurationData().getAudioOptions().getUcAudioPacketMaxPerTransmission();

        // Runs now because finalizeEncoder() above set encoderFinalized to true.
        initEncoder();
        // A null key makes setEncryption() pick the fixed key for the configured method and zero
        // the counter.
        setEncryption(client.getConfigurationData().getAudioOptions().getEncryptionMethod(), null, 0);
        audioRecorder.setStopped(false);
        audioRecordThread = new Thread(audioRecorder, "AudioRecord");
        // The restarted recorder runs at maximum priority, unlike the thread first started in
        // run().
        audioRecordThread.setPriority(Thread.MAX_PRIORITY);
        audioRecordThread.start();
    }

    public boolean isRecording()
    {
        return audioRecorder.isRecording();
    }

    /**
     * Acts only on a change of state; stopping also queues a stop message, which run() sends on
     * its next iteration.
     */
    public void setRecording(boolean recording)
    {
        if (recording && !audioRecorder.isRecording()) {
            logger.debug("AudioTx: Starting audio recording");
            audioRecorder.setRecording(true);
        }
        else if (!recording && audioRecorder.isRecording()) {
            logger.debug("AudioTx: Stopping audio recording");
            audioRecorder.setRecording(false);
            // enable stop message transmission
            sendAudioStoppedMessage = true;
        }
    }

    /**
     * Sends a one-entry map whose "isOn" value is the current detection flag to the client action
     * handler.
     */
    private void sendVoiceActivity(Client client)
    {
        HashMap<String, Object> voiceActivity = new HashMap<>(1);
        voiceActivity.put("isOn", m_bVoiceActivityDetected);

        client.doClientAction(ClientMessageType.ACTION_SEND_VOICE_ACTIVITY, voiceActivity);
    }

    /**
     * Reset Voice Activity Detection to off if feature is disabled in the middle of being on
     *
     */
    public void resetVAD()
    {
        // Applies only when voice activity detection time is 0 (the feature off) and activity is
        // currently reported on, so the client sees a final off.
        if (client.getConfigurationData().getClientOptions().getVoiceActivityDetectionTimeInMs() == 0) {
            if (m_bVoiceActivityDetected) {
                m_bVoiceActivityDetected = false;
                sendVoiceActivity(client);
            }
        }
    }

    /**
     * Performed in a tight loop for the duration of the socket (streaming audio). Each iteration reads a frame
     * from the shared buffer when one is available, encodes and optionally encrypts it and sends the frames in
     * packets; otherwise a keep alive is sent when the idle time has elapsed.
     */
    @Override
    public void run()
    {
        logger.debug("AudioTx: Starting audio Tx thread");

        int encodedSize = 0;

        AudioPacket audioDataPacket;

        byte[] encodedData;
        byte[] rawData;

        // Encoder and encryption are set up before the recorder thread starts, so the first frame
        // read is encoded with final settings.
        initEncoder();
        ConfigurationData configData = client.getConfigurationData();
        m_ucFramesPerPacket = client.getConfigurationData().getAudioOptions().getUcAudioPacketMaxPerTransmission();
        setEncryption(configData.getAudioOptions().getEncryptionMethod(), null, 0);
        // Keep-alive timer; reset after every send so it only fires after idle time.
        ElapsedTime tSendAliveCheck = new ElapsedTime(MAX_IDLE_TIME_IN_MS);

        // Start the audio recording thread
        audioRecordThread = new Thread(audioRecorder, "AudioRecord");
        audioRecordThread.start();

        // timing for voice activity
        ElapsedTime tVoiceActivity = new ElapsedTime();
        // Delay before reporting voice off, set to 100 ms when speech ends.
        ElapsedTime tVoiceRelease = new ElapsedTime();

        // Counts silence since speech ended; when it passes the suppression time, a stop message
        // is sent.
        ElapsedTime tSilenceTimer = new ElapsedTime();
        // voiceStarted tracks the speech/silence state per frame; silenceTimeExpired blocks frame
        // queuing until voice returns.
        boolean voiceStarted = false; // is speech active
        boolean silenceTimeExpired = false;

        // Exits on this thread's flag or on the global kill flag shared by connection threads.
        while (!stopThread && !ConnectionThread.getKillAllConnectionThreads()) {

            // A pending stop message takes priority over audio in this iteration; a send failure
            // ends the loop.
            if (sendAudioStoppedMessage) {
                // Send stop message
                try {
                    audioSocket.send(dataStopMessage);
                    logger.trace("Sent audio stop message");
                } catch (Exception ex) {
                    logger.error("Failed to send audio stop message: " + ex.getMessage());
                    stopThread = true;
                    continue;
                }
                tSendAliveCheck.reset();
                sendAudioStoppedMessage = false;
                continue;
            }

            // continue here if no recording in progress anymore
            if (!audioRecorder.isRecording()) {
                // flush buffer
                if (sharedBuffer.getCount() > 0) {
                    // When recording is off, one frame per iteration is drained and discarded,
                    // still counted in statistics, so stale audio is not sent later.
                    rawData = new byte[mCodecHandler.getFrameSizeEncoder()];
                    sharedBuffer.read(rawData);
                    clientStatistics.addUiCumulativeSendBytesBeforeResampling(rawData.length);
                }
                if (m_bVoiceActivityDetected) {
                    m_bVoiceActivityDetected = false;

                    // Send voice activity immediately if necessary.
                    sendVoiceActivity(client);
                }
                try {
                    // Send a keep alive if the time has elapsed
                    if (tSendAliveCheck.isElapsed()) {
                        // Idle keep-alive is a single byte, distinct from the two-byte stop
                        // message and from full audio packets.
                        byte[] dataKeepAlive = new byte[1];
                        dataKeepAlive[0] = 0x00;
                        try {
                            audioSocket.send(dataKeepAlive);
                        } catch (Exception ex) {
                            logger.error("AudioTx: Failed to transmit keep alive message: " + ex.getMessage());
                            stopThread = true;
                        }
                        tSendAliveCheck.reset();
                    }

                    // Sleep
                    Thread.sleep(1);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                continue;
            }

            // Check for incoming audio buffer
            if (sharedBuffer.getCount() > 0) {
                // read silence suppression time from configuration and voice activity suppression time
                int iSilenceSuppression = configData.getAudioOptions().getwSilenceSuppressionTimeInMs();
                // Both timing values are read for every frame so configuration changes take effect
                // without a restart.
                int iVoiceActivity = configData.getClientOptions().getVoiceActivityDetectionTimeInMs();

                // Get the data from the shared buffer
                rawData = new byte[mCodecHandler.getFrameSizeEncoder()];
                // Reads exactly one encoder frame from the buffer filled by the recorder.
                sharedBuffer.read(rawData);

                clientStatistics.addUiCumulativeSendBytesBeforeResampling(rawData.length);

                // Encode the frame
                audioDataPacket = null;

                AudioCodec sendCodec = mCodecHandler.getAudioCodec();
                if (sendCodec.equals(AudioCodec.SPEEX_AUDIO_CODEC) && configData.getAudioOptions().isbVariableBitRate()) {
                    // With variable bit rate the encoded size varies per frame, so a fixed
                    // 1024-byte buffer is used instead of the codec's fixed encoded size.
                    encodedData = new byte[1024];
                } else {
                    encodedData = new byte[mCodecHandler.getEncodedSize()];
                }

                int iVoiceDetected = 0;
                clientStatistics.addUiCumulativeSendBytesBeforeEncoding(rawData.length);

                if (sendCodec.equals(AudioCodec.SPEEX_AUDIO_CODEC)) {
                    // perform encoding
                    int[] encodeResult = encode(rawData, rawData.length, encodedData);
                    // The encoder returns a two-element array: encoded byte count, then its own
                    // voice-detection result.
                    encodedSize = encodeResult[0]; // returned size
                    iVoiceDetected = encodeResult[1] > 0 ? 1 : 0; // result of silence compression
                } else if (sendCodec.equals(AudioCodec.PCM_20MS_CODEC) || sendCodec.equals(AudioCodec.PCM_5MS_CODEC)) {

                    // Estimate the activity level of the raw PCM samples
                    int iActivityLevel = 0;
                    int tmp;
                    for (int i = 0; i < rawData.length; i += 2) {
                        // Builds a signed 16-bit little-endian sample; for example bytes 0x10,
                        // 0xFF give 16 + (-1 << 8) = -240, whose square shifted right by 8 is 225.
                        tmp = ((rawData[i] & 255) + (rawData[i + 1] << 8));
                        iActivityLevel += (tmp * tmp) >> 8;
                    }

                    // Threshold is 130 per sample on the scaled energy, i.e. mean square at least
                    // 33280 (RMS about 182); a 320-byte frame of 160 samples needs 20800.
                    if (iActivityLevel >= (rawData.length / 2) * 130) {
                        iVoiceDetected = 1;
                    }
                    else {
                        iVoiceDetected = 0;
                    }

                    // PCM codecs send the raw frame unchanged, so its whole length counts as the
                    // encoded size.
                    encodedSize = rawData.length;
                    encodedData = rawData;
                } else {
                    // Frames of unsupported codecs are dropped and the loop goes on.
                    logger.error("Audio error: " + sendCodec + " is not supported");
                    continue;
                }

                // encrypt
                if (this.encryptionMethod != EncryptionMethod.NO_ENCRYPTION) {
                    // CTR mode without padding keeps the length, so encodedSize still applies to
                    // the encrypted bytes.
                    encodedData = encrypt(encodedData, this.key);
                }

                if (iVoiceDetected == 1) {
                    // voice activity
                    if (!voiceStarted) {
                        // start timer
                        tVoiceActivity.set(iVoiceActivity);

                        // A voiced frame after the silence cut-off clears silenceTimeExpired so
                        // frames are queued again; in both branches speech is now marked started.
                        if (silenceTimeExpired) {
                            voiceStarted = true;
                            silenceTimeExpired = false;
                        } else {
                            voiceStarted = true;
                        }
                    } else if (!m_bVoiceActivityDetected) {
                        // voice activation in progress
                        if (iVoiceActivity > 0) {
                            // check if time elapsed
                            if (tVoiceActivity.isElapsed()) {
                                // Activity is reported on only after speech has lasted the
                                // configured detection time; a detection time of 0 never reports
                                // on here.
                                m_bVoiceActivityDetected = true;
                                sendVoiceActivity(client);
                            }
                        }
                    }
                } else {
                    // no voice
                    if (voiceStarted) {
                        // report after 100 ms only
                        tVoiceRelease.set(100);
                        // An empty encoder result at the end of speech ends transmission at once:
                        // a stop message is queued and queuing is blocked. Otherwise the silence
                        // timer starts.
                        if (encodedSize == 0) {
                            // enable stop message transmission
                            sendAudioStoppedMessage = true;
                            voiceStarted = false;
                            silenceTimeExpired = true;
                        } else {
                            tSilenceTimer.set(iSilenceSuppression);
                            voiceStarted = false;
                        }
                    } else {
                        // With suppression enabled, silence lasting past the timer sends one stop
                        // message and blocks queuing until voice returns.
                        if (iSilenceSuppression > 0) {
                            // no voice
                            if (!silenceTimeExpired) {
                                // start or continue silence period
                                if (tSilenceTimer.isElapsed()) {
                                    // enable stop message transmission
                                    logger.debug("AudioTx: Silence detected ... stopping transmission");
                                    sendAudioStoppedMessage = true;
                                    silenceTimeExpired = true;
                                }
                            }
                        }
                        if (m_bVoiceActivityDetected) {
                            // Activity is reported off only after the 100 ms release delay set
                            // when speech ended.
                            if (tVoiceRelease.isElapsed()) {
                                m_bVoiceActivityDetected = false;
                                sendVoiceActivity(client);
                            }
                        }
                    }
                }

                ByteBuffer _data = null;
                // Only continue the encoding if we have not exceeded silence threshold
                if (!silenceTimeExpired && encodedSize > 0) {

                    byte[] dataParsed = new byte[encodedSize];
                    // Copies exactly encodedSize bytes, since the variable bit rate buffer is
                    // usually longer than its content.
                    _data = ByteBuffer.allocate(encodedSize);
                    _data.put(encodedData, 0, encodedSize);
                    clientStatistics.addUiCumulativeSendBytesAfterEncoding(_data.array().length);

                    mDataList.add(_data.array());
                    mFrameCount++;

                    // Complete the packet when filled according to number of frames per packet configured
                    if (mFrameCount >= this.m_ucFramesPerPacket) {
                        // Reset before the packet is built, so a failed build also starts the
                        // count again.
                        mFrameCount = 0;
                        try {
                            audioDataPacket = new AudioPacket(clientId, 0, sequentialPacketId, this.m_ucFramesPerPacket, mDataList);
                            // Advances by frame count, e.g. id 1 with 2 frames per packet makes
                            // the next packet id 3.
                            sequentialPacketId += this.m_ucFramesPerPacket;
                        } catch (Exception e) {
                            logger.error(e.getMessage());
                            // On a build failure the queued frames are discarded and nothing is
                            // sent.
                            mDataList.clear();
                            continue;
                        }

                        // Reset data frame list
                        mDataList.clear();
                    }

                    // Non-null only in the iteration that completed a packet.
                    if (audioDataPacket != null) {
                        // The CRC is computed over the serialized packet and stored in it; the
                        // send then serializes again with the CRC included.
                        audioDataPacket.setCRC(CRC16.computeCRC16(CRC16.w_CRC_SEED_VALUE, audioDataPacket.toByteArray()));

                        try {
                            audioSocket.send(audioDataPacket.toByteArray());
                        } catch (Exception ex) {
                            logger.error(ex.getMessage());
                            stopThread = true;
                            continue;
                        }

                        // A sent audio packet counts as traffic, so the keep-alive timer restarts.
                        tSendAliveCheck.reset();
                    }
                }

            } else {
                // No audio to send, send a keep alive if this timer has elapsed
                if (tSendAliveCheck.isElapsed()) {
                    byte[] dataKeepAlive = new byte[1];
                    dataKeepAlive[0] = 0x00;

                    try {
                        audioSocket.send(dataKeepAlive);
                    } catch (Exception ex) {
                        logger.error("Failed to transmit keep alive message: " + ex.getMessage());
                        stopThread = true;
                    }
                    tSendAliveCheck.reset();
                }
                else {
                    // Wait here for a short time
                    try {
                        // Short sleep keeps the idle loop from spinning while waiting for audio.
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        logger.error(ex.getMessage());
                    }
                }
            }
        }

        // Cleanup
        audioRecorder.setStopped(true);
        // Stops and joins the recorder before cleanup() finalizes the encoder and drops the
        // reflective references.
        try {
            audioRecordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        cleanup();
        logger.debug("AudioTx: AudioTx has ended");
    }

    /**
     * Passes every setting to the reflective encoder; failures are only printed, so initEncoder()
     * still marks the encoder as initialized.
     */
    protected void initEncoder(int sampleRate,
                               int encodingQuality,
                               int encodingComplexity,
                               boolean echoCancellationEnabled,
                               boolean variableBitRate,
                               boolean agcEnable,
                               int agcThreshold,
                               boolean bDVAD,
                               int codedFrameSizeInShorts,
                               int echoCancellationTailLength)
    {
        logger.debug("AudioTx: Initializing encoder with sampleRate = " + sampleRate);
        try {
            this.methodInitEncoder.invoke(this.speexLoaderInstance, sampleRate, encodingQuality, encodingComplexity, echoCancellationEnabled,
                    variableBitRate, agcEnable, agcThreshold, bDVAD, codedFrameSizeInShorts, echoCancellationTailLength);
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns the encoder's two-element result, or null when the reflective call throws.
     */
    protected int[] encode(byte[] rawData, int rawDataSize, byte[] encodedData)
    {
        try {
            return (int[]) this.methodEncode.invoke(this.speexLoaderInstance, rawData, rawDataSize, encodedData);
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        }

        return null;
    }

    /**
     * Finalizes audio recording codecs
     *
     */
    protected void finalizeEncoder()
    {
        // Makes finalization idempotent, so restartAudio() and the end of run() can both call it.
        if (encoderFinalized.get()) {
            return;
        }
        logger.debug("AudioTx: Finalizing encoder");

        try {
            this.methodFinalizeEncoder.invoke(this.speexLoaderInstance);
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        }
        encoderFinalized.set(true);
    }

    /**
     * Cleanup all of the audio allocated variables and mem
     */
    private void cleanup()
    {
        // Finalizes first, while the method and instance references are still set.
        finalizeEncoder();
        this.methodInitEncoder = null;
        this.methodEncode = null;
        this.methodFinalizeEncoder = null;
        this.speexLoaderInstance = null;
    }

    /**
     * Initializes the encoder with the codec and configuration parameters
     */
    private void initEncoder()
    {
        // Pairs with finalizeEncoder(): initialization runs only after finalization, so one
        // restart cannot initialize twice.
        if (!encoderFinalized.get()) {
            return;
        }

        final ConfigurationData cd = client.getConfigurationData();

        logger.debug("AudioTx: Initializing encoder");

        // Sample rate and coded frame size come from the codec handler; the encoder's own
        // voice-detection flag comes from the client's show voice activity indication option.
        initEncoder(mCodecHandler.getSampleRateEncoder(),
                cd.getAudioOptions().getcEncodingQuality(),
                cd.getAudioOptions().getcEncodingComplexity(),
                cd.getAudioOptions().isbEchoCancellation(),
                cd.getAudioOptions().isbVariableBitRate(),
                cd.getAudioOptions().isbAgcEnable(),
                cd.getAudioOptions().getSiAgcThreshold(),
                cd.getClientOptions().isShowVoiceActivityIndication(),
                mCodecHandler.getCodedFrameSizeInShorts(),
                cd.getAudioOptions().getwEchoCancellationTailLength());

        encoderFinalized.set(false);
    }

    private byte[] encrypt(byte[] rawData, byte[] key)
    {
        // Without an external encrypt method, a new AES/CTR/NoPadding cipher is created per frame
        // with the counter block as IV.
        if (this.methodEncrypt == null) {
            Cipher cipher;
            try {
                cipher = Cipher.getInstance("AES/CTR/NoPadding", "SunJCE");

                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(this.counter));

                return cipher.doFinal(rawData);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Otherwise encryption is delegated to the supplied object with the same data and
                // key.
                return (byte[]) this.methodEncrypt.invoke(this.cryptoInstance, rawData, key);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an exception; run() then holds a null frame.
        return null;
    }

    /**
     * Only the method and key are used; keyLen is not read.
     */
    private void setEncryption(EncryptionMethod encryptionMethod0, byte[] key0, int keyLen)
    {
        this.encryptionMethod = encryptionMethod0;

        if ((encryptionMethod0 != EncryptionMethod.NO_ENCRYPTION) && (encryptionMethod0 != EncryptionMethod.NUM_ENCRYPTION_METHODS)) {
            // An explicit key wins; otherwise the fixed key for the method is used, and any other
            // method keeps the previous key.
            if (key0 != null) {
                this.key = key0;
            } else if (encryptionMethod0 == EncryptionMethod.AES_FIXED_128_BIT_KEY) {
                this.key = fixedKey128;
            } else if (encryptionMethod0 == EncryptionMethod.AES_FIXED_256_BIT_KEY) {
                this.key = fixedKey256;
            }

            // Zeroes the counter in place each time encryption is (re)configured.
            Arrays.fill(this.counter, (byte) 0);
        }
    }
}
