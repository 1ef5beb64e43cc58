// Stand-in for the device SDK (the desk phone vendor's SDK, not in this tree): only the members the given code calls.
package com.gs.phone;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.gs.phone.entity.AudioRoute;
import com.gs.phone.entity.IDispatchHeadsetState;

import java.util.List;

/**
 * Binder interface of the phone's "gs_service_audio".
 */
public interface IAudioRouteManager extends IInterface {

    void setPhoneMode(int mode) throws RemoteException;

    void requestAudioFocus() throws RemoteException;

    void releaseAudioFocus() throws RemoteException;

    void adjustStreamVolume(int streamType, boolean raise) throws RemoteException;

    void setStreamVolume(int streamType, int volume) throws RemoteException;

    int getStreamMaxVolume(int streamType) throws RemoteException;

    int getStreamCurrentVolume(int streamType) throws RemoteException;

    List<AudioRoute> getAllUsableAudioRoutes() throws RemoteException;

    AudioRoute getInUseAudioRoute() throws RemoteException;

    AudioRoute getAudioRouteByType(int type) throws RemoteException;

    AudioRoute getUsableHeadset() throws RemoteException;

    void switchVoiceAfterHookEvent() throws RemoteException;

    void switchVoiceToAuto() throws RemoteException;

    void switchVoiceToIdle() throws RemoteException;

    void switchVoiceToSpeaker() throws RemoteException;

    void switchVoiceToHandset() throws RemoteException;

    void switchVoiceToUsbHeadset() throws RemoteException;

    void switchVoiceToRJ9Headset() throws RemoteException;

    void switchVoiceToEarphone() throws RemoteException;

    void switchVoiceToBlueToothHeadset() throws RemoteException;

    void switchVoiceToHdmi() throws RemoteException;

    void switchCurrentVoiceWithSpeaker() throws RemoteException;

    void setLastSelectHeadset(int headsetType) throws RemoteException;

    void setIsEnableHeadsetSoftKey(boolean isEnableHeadsetSoftKey) throws RemoteException;

    void setIsUseHeadsetAlways(boolean isUseHeadsetAlways, AudioRoute inUseAudioRoute) throws RemoteException;

    void setIsOffHook(boolean isOffHook) throws RemoteException;

    boolean isModeInNormal() throws RemoteException;

    boolean isModeInCall() throws RemoteException;

    boolean isModeInRing() throws RemoteException;

    boolean isVoiceOnSpeaker() throws RemoteException;

    boolean isVoiceOnHandset() throws RemoteException;

    boolean isVoiceOnUsbHeadset() throws RemoteException;

    boolean isVoiceOnRJ9Headset() throws RemoteException;

    boolean isVoiceOnEarphone() throws RemoteException;

    boolean isVoiceOnBlueToothHeadset() throws RemoteException;

    boolean isVoiceOnHdmi() throws RemoteException;

    boolean isVoiceUnknown() throws RemoteException;

    boolean isOnHook() throws RemoteException;

    boolean isOffHook() throws RemoteException;

    boolean isEnableHeadsetSoftKey() throws RemoteException;

    boolean isAnyHeadsetConnected() throws RemoteException;

    void handleHeadsetState(int state, int headsetType) throws RemoteException;

    void registerCallback(IDispatchHeadsetState dispatchHeadsetState) throws RemoteException;

    void unregisterCallback(IDispatchHeadsetState dispatchHeadsetState) throws RemoteException;

    abstract class Stub {

        /**
         * The service's transaction codes are not known here, so no proxy is made: AudioRouteManager
         * then answers as when the service is unavailable.
         */
        public static IAudioRouteManager asInterface(IBinder binder) {
            // Answers null for every binder, so callers always get no service; an AIDL-generated
            // Stub gives null only for a null binder and otherwise returns the local object or a
            // proxy.
            return null;
        }
    }
}
