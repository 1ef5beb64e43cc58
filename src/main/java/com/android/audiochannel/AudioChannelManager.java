/*
 * Routes Android call audio by turning a phone state into an audio-focus request and an
 * AudioManager mode, and a chosen output channel into earpiece, speaker, wired headset or
 * Bluetooth SCO settings. Mode changes are posted by setAudioMode to a background HandlerThread,
 * whose AudioHandler calls setAudioModeInternal; channel changes run at once on the caller's
 * thread. Both paths share mForceUse, the recorded force-use config per usage. setAudioChannel
 * records the communication config. After each mode change, checkForceUse reads the platform's
 * value through reflection on the hidden AudioSystem class and writes the recorded value back when
 * they differ. cleanup stops the thread and must be the last call.
 */
package com.android.audiochannel;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AudioChannelManager {
    public static final int IN_CALL = 1;
    public static final int NOT_IN_CALL = 0;

    public static final int WIRED_DEFAULT = 0;
    public static final int WIRED_HANDSET = 1;
    public static final int WIRED_HEADSET = 2;
    public static final int WIRED_GROUP = 3;

    /**
     * Equal to MODE_NORMAL, which is 0, the same value as PHONE_STATE_IDLE. So when
     * setDefaultAudio passes it to setAudioMode, it is handled as the idle state.
     */
    public static final int IN_CALL_MODE_DEFAULT = AudioManager.MODE_NORMAL;

    public static final int AUDIO_CHANNEL_DEFAULT = -1;
    public static final int AUDIO_CHANNEL_SPEAKER = 1;

    public static final int PHONE_STATE_IDLE = 0;
    public static final int PHONE_STATE_RINGING = 1;
    public static final int PHONE_STATE_OFFHOOK = 2;

    /**
     * FORCE_* configs run from 0 to 11, which is why NUM_FORCE_CONFIG is 12; setForceUse rejects
     * any config outside that range.
     */
    public static final int FORCE_NONE = 0;
    public static final int FORCE_SPEAKER = 1;
    public static final int FORCE_HEADPHONES = 2;
    public static final int FORCE_BT_SCO = 3;
    public static final int FORCE_BT_A2DP = 4;
    public static final int FORCE_WIRED_ACCESSORY = 5;
    public static final int FORCE_BT_CAR_DOCK = 6;
    public static final int FORCE_BT_DESK_DOCK = 7;
    public static final int FORCE_ANALOG_DOCK = 8;
    public static final int FORCE_DIGITAL_DOCK = 9;
    public static final int FORCE_NO_BT_A2DP = 10;
    public static final int FORCE_SYSTEM_ENFORCED = 11;
    public static final int FORCE_DEFAULT = FORCE_NONE;

    /**
     * FOR_* usages run from 0 to 4 and index mForceUse; NUM_FORCE_USE (5) bounds them in
     * checkForceUse and setForceUse.
     */
    public static final int FOR_COMMUNICATION = 0;
    public static final int FOR_MEDIA = 1;
    public static final int FOR_RECORD = 2;
    public static final int FOR_DOCK = 3;
    public static final int FOR_SYSTEM = 4;

    private static final int NUM_FORCE_USE = 5;
    private static final int NUM_FORCE_CONFIG = 12;

    private static final String TAG = "AudioChannelManager";
    private static final boolean DEBUG = true;

    private int mAudioMode = IN_CALL_MODE_DEFAULT;

    public static final int AUDIO_CHANNEL_HANDSET = 2;
    public static final int AUDIO_CHANNEL_HEADSET = 3;
    public static final int AUDIO_CHANNEL_BLUETOOTH = 4;

    private static final String IN_CALL_MODE_KEY = "incall";
    private static final String WIRED_DEVICE_IN_KEY = "wired_in";
    private static final String WIRED_DEVICE_OUT_KEY = "wired_out";

    private static final int MSG_SET_MODE = 1;

    private AudioManager mAudioManager;
    private HandlerThread mAudioThread;
    private AudioHandler mAudioHandler;

    /**
     * Indexed by FOR_* usage, so its length must equal NUM_FORCE_USE. It is written by setForceUse
     * when the system call returns 0, and for communication by setAudioChannel.
     */
    private int mForceUse[] = {FORCE_DEFAULT,
            FORCE_DEFAULT,
            FORCE_DEFAULT,
            FORCE_DEFAULT,
            FORCE_DEFAULT};

    /**
     * The thread is started before its looper is taken, since HandlerThread.getLooper returns null
     * for a thread that has not started. The handler then runs each queued mode change on that
     * background thread in arrival order.
     */
    public AudioChannelManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mAudioThread = new HandlerThread("AudioChannelManager", Process.THREAD_PRIORITY_BACKGROUND);
        mAudioThread.start();
        mAudioHandler = new AudioHandler(mAudioThread.getLooper(), this);
    }

    /**
     * Returns at once. The PHONE_STATE_* value travels in arg1 and is applied later by
     * setAudioModeInternal on the audio thread, so successive calls take effect in the order they
     * were made.
     */
    public void setAudioMode(int mode) {
        Message msg = mAudioHandler.obtainMessage(MSG_SET_MODE);
        msg.arg1 = mode;
        mAudioHandler.sendMessage(msg);
    }

    /**
     * Expects a PHONE_STATE_* value; any other value is handled like idle. AudioHandler calls it
     * on the audio thread.
     */
    public void setAudioModeInternal(int mode) {
        Log.i(TAG, "setAudioModeInternal state = " + getPhoneStateString(mode));
        int newAudioMode = AudioManager.MODE_NORMAL;
        Method method = null;
        // The audio focus calls are hidden AudioManager methods reached by reflection. A failure
        // is only printed, and the target mode is still chosen.
        switch (mode) {
            case PHONE_STATE_IDLE: {
                try {
                    Class<?> aClass = mAudioManager.getClass();
                    method = aClass.getMethod("abandonAudioFocusForCall");
                    method.invoke(mAudioManager);
                    newAudioMode = AudioManager.MODE_NORMAL;
                } catch (Exception e) {
                    e.printStackTrace();
                    newAudioMode = AudioManager.MODE_NORMAL;
                }
                break;
            }
            case PHONE_STATE_RINGING: {
                try {
                    Class<?> aClass = mAudioManager.getClass();
                    method = aClass.getMethod("requestAudioFocusForCall", int.class, int.class);
                    // Ringing takes transient focus on the ring stream and then targets
                    // MODE_RINGTONE.
                    method.invoke(mAudioManager, AudioManager.STREAM_RING,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                newAudioMode = AudioManager.MODE_RINGTONE;
                break;
            }
            case PHONE_STATE_OFFHOOK: {
                try {
                    Class<?> audioManagerClass = mAudioManager.getClass();
                    method = audioManagerClass.getMethod("requestAudioFocusForCall", int.class,
                            int.class);
                    // Off-hook takes transient focus on the voice call stream and targets
                    // MODE_IN_COMMUNICATION, not MODE_IN_CALL.
                    method.invoke(mAudioManager, AudioManager.STREAM_VOICE_CALL,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                newAudioMode = AudioManager.MODE_IN_COMMUNICATION;
                break;
            }
            default:
                try {
                    Class<?> audioManagerClass = mAudioManager.getClass();
                    method = audioManagerClass.getMethod("abandonAudioFocusForCall");
                    method.invoke(mAudioManager);
                    newAudioMode = AudioManager.MODE_NORMAL;
                } catch (Exception e) {
                    e.printStackTrace();
                    newAudioMode = AudioManager.MODE_NORMAL;
                }
                break;
        }

        // Nothing is done when the mode already matches, so a repeated state skips both setMode
        // and the force-use recheck.
        if (mAudioManager.getMode() != newAudioMode) {
            Log.i(TAG, "setAudioModeInternal mode from/to = " +
                    getAudioModeString(mAudioManager.getMode()) + "/" +
                    getAudioModeString(newAudioMode));
            mAudioManager.setMode(newAudioMode);
            // Recorded configs are rechecked after the mode switch: record first, then
            // communication, then media. FOR_DOCK and FOR_SYSTEM are not rechecked here.
            checkForceUse(FOR_RECORD);
            checkForceUse(FOR_COMMUNICATION);
            checkForceUse(FOR_MEDIA);
        }

    }

    /**
     * Reads the platform's current config for the usage through AudioSystem.getForceUse. Only if
     * it differs from mForceUse does it write the recorded value back, and mForceUse itself is
     * left unchanged. Example: after setAudioChannel(AUDIO_CHANNEL_SPEAKER), mForceUse[0] is 1; if
     * getForceUse(0) returns 0, setForceUse(0, 1) is invoked.
     */
    private void checkForceUse(int usage) {
        if (usage < 0 || usage >= NUM_FORCE_USE) {
            Log.e(TAG, "checkForceUse: ERROR usage = " + usage);
            return;
        }
        Class<?> aClass = null;
        Method method = null;
        int ret = 0;
        // If the read fails, currentForceUse stays FORCE_DEFAULT, so a recorded FORCE_DEFAULT is
        // then taken as matching and nothing is written.
        int currentForceUse = FORCE_DEFAULT;
        try {
            aClass = Class.forName("android.media.AudioSystem");
            method = aClass.getMethod("getForceUse", int.class);
            currentForceUse = (Integer) method.invoke(aClass, usage);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        if (currentForceUse != mForceUse[usage]) {
            // forceuse not working, set again
            try {
                method = aClass.getMethod("setForceUse", int.class, int.class);
                ret = (Integer) method.invoke(aClass, usage, mForceUse[usage]);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // A nonzero status is only logged; there is no retry.
            if (ret != 0) {
                Log.e(TAG, "checkForceUse: ERROR ret = " + ret + " usage = " + usage);
            }
        }
    }

    /**
     * check if the usage and config is ok then force use
     */
    private void setForceUse(int usage, int config) {
        // Example: usage 5 or config 12 is rejected and logged before any system call is made.
        if (usage < 0 || usage >= NUM_FORCE_USE
                || config < 0 || config >= NUM_FORCE_CONFIG) {
            Log.e(TAG, "setForceUse: ERROR usage = " + usage + " config = " + config);
            return;
        }

        int ret = 0;

        // Use reflection since forceUse is a API hide method temply.
        try {
            Class<?> aClass = Class.forName("android.media.AudioSystem");
            Method method = aClass.getMethod("setForceUse", int.class, int.class);
            ret = (Integer) method.invoke(aClass, usage, config);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // The cache is updated only when ret is 0; a nonzero status leaves the previously recorded
        // config in place.
        if (ret == 0) {
            mForceUse[usage] = config;
        } else {
            Log.e(TAG, "setForceUse: ERROR ret = " + ret + " usage = " + usage + " config " +
                    "= " + config);
        }
    }

    /**
     * Runs on the caller's thread, not the audio thread. It changes only the AudioManager route
     * flags and mForceUse[FOR_COMMUNICATION]; the platform force-use is written from that value at
     * the next mode change, through checkForceUse.
     */
    public void setAudioChannel(int channel) {
        Log.i(TAG, "setAudioChannel mode = " + getAudioChannelString(channel));

        // Every branch turns off the other routes before turning on the chosen one, and keeps the
        // communication force-use it implies for checkForceUse. An unknown channel changes nothing.
        if (channel == AUDIO_CHANNEL_HANDSET) {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.setWiredHeadsetOn(false);
            mAudioManager.setSpeakerphoneOn(false);
            mForceUse[FOR_COMMUNICATION] = FORCE_NONE;
        } else if (channel == AUDIO_CHANNEL_SPEAKER) {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.setWiredHeadsetOn(false);
            mAudioManager.setSpeakerphoneOn(true);
            mForceUse[FOR_COMMUNICATION] = FORCE_SPEAKER;
        } else if (channel == AUDIO_CHANNEL_HEADSET) {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setWiredHeadsetOn(true);
            mForceUse[FOR_COMMUNICATION] = FORCE_NONE;
        } else if (channel == AUDIO_CHANNEL_BLUETOOTH) {
            // The Bluetooth branch starts SCO before marking it on, the reverse of the other
            // branches, which stop SCO first.
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setWiredHeadsetOn(false);
            mAudioManager.startBluetoothSco();
            mAudioManager.setBluetoothScoOn(true);
            mForceUse[FOR_COMMUNICATION] = FORCE_BT_SCO;
        } else if (channel == AUDIO_CHANNEL_DEFAULT) {
            // The default channel applies the same settings as the speaker channel.
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.setWiredHeadsetOn(false);
            mAudioManager.setSpeakerphoneOn(true);
            mForceUse[FOR_COMMUNICATION] = FORCE_SPEAKER;
        }
    }

    /**
     * The mode change is queued, while the channel change runs immediately. So the speaker route
     * is usually set before the idle mode is applied, and that mode change then rechecks
     * communication force-use against the FORCE_SPEAKER just recorded.
     */
    public void setDefaultAudio() {
        Log.i(TAG, "setDefaultAudio");
        setAudioMode(IN_CALL_MODE_DEFAULT);
        setAudioChannel(AUDIO_CHANNEL_DEFAULT);
    }

    /**
     * Pending mode changes are dropped rather than run. Afterwards the fields are null, so this
     * must be the last call on the instance.
     */
    public void cleanup() {
        mAudioHandler.removeCallbacksAndMessages(null);
        mAudioThread.getLooper().quit();
        // A mode change already running on the thread ends before the fields are nulled.
        try {
            mAudioThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mAudioHandler = null;
        mAudioThread = null;
        mAudioManager = null;
    }

    // Debug use
    private String getAudioChannelString(int channel) {
        String channelStr = "unknown";
        switch (channel) {
            case AUDIO_CHANNEL_DEFAULT:
                channelStr = "default";
                break;
            case AUDIO_CHANNEL_SPEAKER:
                channelStr = "handfree";
                break;
            case AUDIO_CHANNEL_HEADSET:
                channelStr = "headset";
                break;
            case AUDIO_CHANNEL_HANDSET:
                channelStr = "handset";
                break;
            default:
                break;
        }
        return channelStr;
    }

    /**
     * Maps AudioManager modes to log text; any other mode logs as unknown.
     */
    private String getAudioModeString(int mode) {
        String modeStr = "unknown";
        switch (mode) {
            case AudioManager.MODE_NORMAL:
                modeStr = "Normal";
                break;
            case AudioManager.MODE_RINGTONE:
                modeStr = "Ringtone";
                break;
            case AudioManager.MODE_IN_CALL:
                modeStr = "IN_CALL";
                break;
            case AudioManager.MODE_IN_COMMUNICATION:
                modeStr = "IN_COMMUNICATION";
                break;
            default:
                break;
        }
        return modeStr;
    }

    private String getPhoneStateString(int state) {
        String phoneStateStr = "unknown";
        switch (state) {
            case PHONE_STATE_IDLE:
                phoneStateStr = "Idle";
                break;
            case PHONE_STATE_RINGING:
                phoneStateStr = "Rining";
                break;
            case PHONE_STATE_OFFHOOK:
                phoneStateStr = "Offhook";
                break;
            default:
                break;
        }
        return phoneStateStr;
    }

    /**
     * Being static, it holds no implicit reference to the manager; the manager is held through a
     * weak reference instead.
     */
    final static class AudioHandler extends Handler {

        private final WeakReference<Looper> mLooper;
        private final WeakReference<AudioChannelManager> mManager;

        public AudioHandler(Looper loop, AudioChannelManager manager) {
            super(loop);
            mLooper = new WeakReference<Looper>(loop);
            mManager = new WeakReference<AudioChannelManager>(manager);
            Log.d(TAG, "AudioHandler created.");
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SET_MODE) {
                int audioMode = msg.arg1;
                // arg1 carries the phone state that setAudioMode stored.
                mManager.get().setAudioModeInternal(audioMode);
            }
        }
    }
}
