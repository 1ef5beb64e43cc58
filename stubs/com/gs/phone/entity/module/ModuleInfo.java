// Stand-in for the device SDK (the desk phone vendor's SDK, not in this tree): only the members the given code calls.
package com.gs.phone.entity.module;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.gs.phone.entity.VideoLayoutInfo;

/**
 * Common base of the line and conference modules. No phone service fills them here, so every
 * module reads as idle: status 0, ids and codes -1, times 0, flags false, texts "", the same
 * values BaseLine and BaseConf give without a module.
 */
public abstract class ModuleInfo implements Parcelable {

    public void setIdle() {
    }

    // LineBaseInfo
    public int getLineId() {
        return -1;
    }

    public boolean isSipLine() {
        return false;
    }

    public boolean isMulticastLine() {
        return false;
    }

    public boolean isBluetoothLine() {
        return false;
    }

    public boolean isFXOLine() {
        return false;
    }

    public String getDialId() {
        return "";
    }

    public int getAccountId() {
        return -1;
    }

    public int getCallMode() {
        return -1;
    }

    public int getCallDirection() {
        return -1;
    }

    public int getMpkMode() {
        return -1;
    }

    public int getMpkIndex() {
        return -1;
    }

    public int getConfSeatId() {
        return -1;
    }

    public String getLocalName() {
        return "";
    }

    public String getLocalNumber() {
        return "";
    }

    public String getRemoteRealNumber() {
        return "";
    }

    public String getRemoteDisplayName() {
        return "";
    }

    public Bitmap getRemoteContactPhoto() {
        return null;
    }

    public String getRingTone() {
        return "";
    }

    public boolean isDiverted() {
        return false;
    }

    public boolean isTransferred() {
        return false;
    }

    public String getDiversionNameOrNumber() {
        return "";
    }

    // LineStatusInfo, ConfStatusInfo
    public long getSystemStartTime() {
        return 0L;
    }

    public long getRealStartTime() {
        return 0L;
    }

    public int getStatus() {
        return 0;
    }

    public int getErrMsgType() {
        return -1;
    }

    public int getErrMsgCode() {
        return -1;
    }

    public String getDtmfStr() {
        return "";
    }

    public String getRecordFeatureCode() {
        return "";
    }

    public String getCallParkFeatureCode() {
        return "";
    }

    public boolean isOnHeld() {
        return false;
    }

    public boolean isRingingMuted() {
        return false;
    }

    public boolean isLocalMuted() {
        return false;
    }

    public boolean isRemoteMuted() {
        return false;
    }

    public boolean isRemoteBlocked() {
        return false;
    }

    public boolean isOnHoldByUser() {
        return false;
    }

    public boolean isInConf() {
        return false;
    }

    public boolean isInUcmConf() {
        return false;
    }

    public boolean isRejected() {
        return false;
    }

    public boolean isOrignalEnded() {
        return false;
    }

    public boolean isSrtpUsed() {
        return false;
    }

    public boolean isEnableCallLog() {
        return false;
    }

    public boolean isCallLogSaved() {
        return false;
    }

    public boolean isAutoAnswered() {
        return false;
    }

    public boolean isSupportedFecc() {
        return false;
    }

    public boolean isOpen() {
        return false;
    }

    public boolean isOnHold() {
        return false;
    }

    public boolean isHostOnMute() {
        return false;
    }

    public boolean isAllMemberOnMute() {
        return false;
    }

    public boolean isBlockCamera() {
        return false;
    }

    public boolean hasMutedMember() {
        return false;
    }

    public boolean isInVideoMode() {
        return false;
    }

    public int getHostSeatId() {
        return 0;
    }

    public int getPresentationDirection() {
        return 3;
    }

    public void setPresentationDirection(int dir) {
    }

    // LineMediaInfo
    public int getAudioCodec() {
        return -1;
    }

    public int getVideoCodec() {
        return -1;
    }

    public int getVideoStatus() {
        return -1;
    }

    public int getPresentationMode() {
        return -1;
    }

    public int getPresentationSource() {
        return -1;
    }

    public int getPresentationStatus() {
        return -1;
    }

    public int getPicType() {
        return -1;
    }

    public boolean isVideoOn() {
        return false;
    }

    public boolean isVideoConnected() {
        return false;
    }

    public boolean isVideoHolding() {
        return false;
    }

    public boolean isNeedShowRemoteVideo() {
        return false;
    }

    public boolean isNeedShowLocalVideo() {
        return false;
    }

    public boolean isVideoInviteNeedAck() {
        return false;
    }

    public boolean isDisplayPresentationStream() {
        return false;
    }

    public boolean isPresentationWithBFCP() {
        return false;
    }

    public boolean isPresentationWithPC() {
        return false;
    }

    public boolean isSupportBFCP() {
        return false;
    }

    public boolean isRecvingPresentation() {
        return false;
    }

    public boolean isSendingPresentation() {
        return false;
    }

    public boolean isSendPresentationOwn() {
        return false;
    }

    public String getAudioSendDetail() {
        return "";
    }

    public String getAudioRecvDetail() {
        return "";
    }

    public String getVideoSendDetail() {
        return "";
    }

    public String getVideoRecvDetail() {
        return "";
    }

    public String getPresentationDetail() {
        return "";
    }

    public String getPicAddr() {
        return "";
    }

    public VideoLayoutInfo getLcdLayout() {
        return new VideoLayoutInfo();
    }

    // LineRecordInfo, ConfRecordInfo
    public String getRecordName() {
        return "";
    }

    public long getRecordStartTime() {
        return 0L;
    }

    public boolean isRecording() {
        return false;
    }

    public boolean isLocalRecording() {
        return false;
    }

    public boolean isServerRecording() {
        return false;
    }

    public int getErrCode() {
        return -1;
    }

    // IPVTLineInfo
    public String getIPVTRemoteNumber() {
        return "";
    }

    public String getIPVTRemoteName() {
        return "";
    }

    // MulticastInfo
    public boolean isPagingSpeaking() {
        return false;
    }

    public boolean isPagingListening() {
        return false;
    }

    public boolean isPagingEnd() {
        return false;
    }

    public boolean isPagingStop() {
        return false;
    }

    public int getLastStatus() {
        return -1;
    }

    public long getLastEndTime() {
        return 0L;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing in this stub, so a module passed through a Parcel arrives with none of its
     * fields. The phone's own modules reach the app through the call service's Binder listener, so
     * they have to carry their data in the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
