// Stand-in for the device SDK (the desk phone vendor's SDK, not in this tree): only the members the given code calls.
package com.gs.phone.api.audio;

import com.gs.common.client.IApi;
import com.gs.phone.entity.AudioRoute;
import com.gs.phone.entity.IDispatchHeadsetState;

import java.util.List;

/**
 * Audio route API; ApiClient files AudioRouteManager under the key API.
 */
public class AudioRouteApi {

    public static final String API = "AudioRouteApi";

    public interface IAudioRouteApi extends IApi {

        void setPhoneMode(int mode);

        void requestAudioFocus();

        void releaseAudioFocus();

        void adjustStreamVolume(int streamType, boolean raise);

        void setStreamVolume(int streamType, int volume);

        int getStreamMaxVolume(int streamType);

        int getStreamCurrentVolume(int streamType);

        List<AudioRoute> getAllUsableAudioRoutes();

        AudioRoute getInUseAudioRoute();

        AudioRoute getAudioRouteByType(int type);

        AudioRoute getUsableHeadset();

        void switchVoiceAfterHookEvent();

        void switchVoiceToAuto();

        void switchVoiceToIdle();

        void switchVoiceToSpeaker();

        void switchVoiceToHandset();

        void switchVoiceToUsbHeadset();

        void switchVoiceToRJ9Headset();

        void switchVoiceToEarphone();

        void switchVoiceToBlueToothHeadset();

        void switchVoiceToHdmi();

        void switchCurrentVoiceWithSpeaker();

        void setLastSelectHeadset(int headsetType);

        void setIsEnableHeadsetSoftKey(boolean isEnableHeadsetSoftKey);

        void setIsUseHeadsetAlways(boolean isUseHeadsetAlways, AudioRoute inUseAudioRoute);

        void setIsOffHook(boolean isOffHook);

        boolean isModeInNormal();

        boolean isModeInCall();

        boolean isModeInRing();

        boolean isVoiceOnSpeaker();

        boolean isVoiceOnHandset();

        boolean isVoiceOnUsbHeadset();

        boolean isVoiceOnRJ9Headset();

        boolean isVoiceOnEarphone();

        boolean isVoiceOnBlueToothHeadset();

        boolean isVoiceOnHdmi();

        boolean isVoiceUnknown();

        boolean isOnHook();

        boolean isOffHook();

        boolean isEnableHeadsetSoftKey();

        boolean isAnyHeadsetConnected();

        void handleHeadsetState(int state, int headsetType);

        void registerCallback(IDispatchHeadsetState dispatchHeadsetState);

        void unregisterCallback(IDispatchHeadsetState dispatchHeadsetState);
    }
}
