/*
 * Client-side wrapper around the audio route service: each method forwards one call over Binder to
 * the IAudioRouteManager proxy and hides remote failures. The proxy is looked up lazily through
 * ServiceManager and cached in audioRouteManager, and onServiceDied clears that cache so the next
 * call looks the service up again. When the service cannot be reached or a RemoteException is
 * thrown, setters do nothing and getters return 0, null or false after printing the stack trace.
 * Callers therefore cannot tell a failed call from a real zero, null or false answer.
 */
package com.gs.phone.manager;

import android.os.RemoteException;
import android.util.Log;

import com.gs.common.core.AppContext;
import com.gs.common.core.ServiceManager;
import com.gs.common.death.IDeathCallback;
import com.gs.phone.IAudioRouteManager;
import com.gs.phone.api.audio.AudioRouteApi;
import com.gs.phone.entity.AudioRoute;
import com.gs.phone.entity.IDispatchHeadsetState;

import java.util.List;

public class AudioRouteManager implements IDeathCallback, AudioRouteApi.IAudioRouteApi {
    private static final String TAG = "AudioRouteManager";
    /**
     * Cached proxy: null until the first lookup that returns a binder, and null again after
     * onServiceDied.
     */
    private IAudioRouteManager audioRouteManager;

    /**
     * Returns the cached proxy if present; otherwise looks up the binder for
     * AppContext.AUDIO_ROUTE_SERVICE and converts it with the AIDL asInterface helper, which
     * yields null for a null binder, so a failed lookup leaves the cache empty and the next call
     * retries.
     */
    private IAudioRouteManager getAudioService() {
        if (audioRouteManager != null) {
            return audioRouteManager;
        }
        Log.i(TAG, "get AudioService");
        audioRouteManager = IAudioRouteManager.Stub.asInterface(ServiceManager.get().getService(AppContext.AUDIO_ROUTE_SERVICE));
        return audioRouteManager;
    }

    @Override
    public void onServiceDied() {
        // Only drops the cached proxy; nothing reconnects here, and the lookup is deferred until
        // the next call goes through getAudioService.
        audioRouteManager = null;
    }

    @Override
    public void setPhoneMode(int mode) {
        try {
            // getAudioService is called twice: the first call checks and caches the proxy, and the
            // second normally returns that same cached proxy.
            if (getAudioService() != null) {
                getAudioService().setPhoneMode(mode);
            }
        } catch (RemoteException e) {
            // The exception is printed and swallowed rather than rethrown, so a dead service turns
            // this setter into a no-op.
            e.printStackTrace();
        }
    }

    @Override
    public void requestAudioFocus() {
        try {
            if (getAudioService() != null) {
                getAudioService().requestAudioFocus();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void releaseAudioFocus() {
        try {
            if (getAudioService() != null) {
                getAudioService().releaseAudioFocus();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void adjustStreamVolume(int streamType, boolean raise) {
        try {
            if (getAudioService() != null) {
                getAudioService().adjustStreamVolume(streamType, raise);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStreamVolume(int streamType, int volume) {
        try {
            if (getAudioService() != null) {
                getAudioService().setStreamVolume(streamType, volume);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getStreamMaxVolume(int streamType) {
        try {
            if (getAudioService() != null) {
                return getAudioService().getStreamMaxVolume(streamType);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Fallback reached both when no proxy exists and after a caught RemoteException.
        return 0;
    }

    @Override
    public int getStreamCurrentVolume(int streamType) {
        try {
            if (getAudioService() != null) {
                return getAudioService().getStreamCurrentVolume(streamType);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public List<AudioRoute> getAllUsableAudioRoutes() {
        try {
            if (getAudioService() != null) {
                return getAudioService().getAllUsableAudioRoutes();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public AudioRoute getInUseAudioRoute() {
        try {
            if (getAudioService() != null) {
                return getAudioService().getInUseAudioRoute();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public AudioRoute getAudioRouteByType(int type) {
        try {
            if (getAudioService() != null) {
                return getAudioService().getAudioRouteByType(type);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public AudioRoute getUsableHeadset() {
        try {
            if (getAudioService() != null) {
                return getAudioService().getUsableHeadset();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void switchVoiceAfterHookEvent() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceAfterHookEvent();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void switchVoiceToAuto() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceToAuto();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void switchVoiceToIdle() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceToIdle();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void switchVoiceToSpeaker() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceToSpeaker();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void switchVoiceToHandset() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceToHandset();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void switchVoiceToUsbHeadset() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceToUsbHeadset();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void switchVoiceToRJ9Headset() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceToRJ9Headset();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void switchVoiceToEarphone() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceToEarphone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void switchVoiceToBlueToothHeadset() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceToBlueToothHeadset();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void switchVoiceToHdmi() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceToHdmi();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void switchCurrentVoiceWithSpeaker() {
        // Same forward-and-swallow pattern; any effect on the current route is decided by the
        // service.
        try {
            if (getAudioService() != null) {
                getAudioService().switchCurrentVoiceWithSpeaker();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLastSelectHeadset(int headsetType) {
        try {
            if (getAudioService() != null) {
                getAudioService().setLastSelectHeadset(headsetType);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setIsEnableHeadsetSoftKey(boolean isEnableHeadsetSoftKey) {
        try {
            if (getAudioService() != null) {
                getAudioService().setIsEnableHeadsetSoftKey(isEnableHeadsetSoftKey);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setIsUseHeadsetAlways(boolean isUseHeadsetAlways, AudioRoute inUseAudioRoute) {
        try {
            if (getAudioService() != null) {
                getAudioService().setIsUseHeadsetAlways(isUseHeadsetAlways, inUseAudioRoute);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setIsOffHook(boolean isOffHook) {
        try {
            if (getAudioService() != null) {
                getAudioService().setIsOffHook(isOffHook);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isModeInNormal() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isModeInNormal();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isModeInCall() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isModeInCall();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isModeInRing() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isModeInRing();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isVoiceOnSpeaker() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isVoiceOnSpeaker();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isVoiceOnHandset() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isVoiceOnHandset();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isVoiceOnUsbHeadset() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isVoiceOnUsbHeadset();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isVoiceOnRJ9Headset() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isVoiceOnRJ9Headset();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isVoiceOnEarphone() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isVoiceOnEarphone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isVoiceOnBlueToothHeadset() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isVoiceOnBlueToothHeadset();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isVoiceOnHdmi() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isVoiceOnHdmi();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isVoiceUnknown() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isVoiceUnknown();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isOnHook() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isOnHook();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isOffHook() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isOffHook();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isEnableHeadsetSoftKey() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isEnableHeadsetSoftKey();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isAnyHeadsetConnected() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isAnyHeadsetConnected();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void handleHeadsetState(int state, int headsetType) {
        try {
            if (getAudioService() != null) {
                getAudioService().handleHeadsetState(state, headsetType);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void registerCallback(IDispatchHeadsetState dispatchHeadsetState) {
        try {
            if (getAudioService() != null) {
                getAudioService().registerCallback(dispatchHeadsetState);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unregisterCallback(IDispatchHeadsetState dispatchHeadsetState) {
        try {
            if (getAudioService() != null) {
                getAudioService().unregisterCallback(dispatchHeadsetState);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
