/*
 * Holds the state of one call line in modules. Four of them are always present: base, status,
 * media and record. Three are created on demand: IPVT, multicast and line members. Values are read
 * through null-guarded getters with fixed defaults, and derived helpers build name-and-number
 * strings, test the status code against fixed values and compute paging elapsed time. setIdle
 * resets the four core modules and drops the on-demand ones, so callers must run the matching
 * create method again before filling those. copyFrom deep-copies whatever modules another line
 * holds. The seven modules are written to and read from a Parcel in one fixed order.
 */
package com.gs.phone.entity;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import com.gs.phone.entity.module.IPVTLineInfo;
import com.gs.phone.entity.module.LineBaseInfo;
import com.gs.phone.entity.module.LineMediaInfo;
import com.gs.phone.entity.module.LineRecordInfo;
import com.gs.phone.entity.module.LineStatusInfo;
import com.gs.phone.entity.module.MulticastInfo;

import java.io.Serializable;
import java.util.List;

public class BaseLine implements Parcelable, Serializable {
    private static final String TAG = "BaseLine";

    /**
     * Identity of the line: id, account, call mode and direction, MPK and conference seat, local
     * and remote names and numbers, photo and ring tone.
     */
    private LineBaseInfo baseInfo;

    private LineStatusInfo statusInfo;//状态模块
    private LineMediaInfo mediaInfo;//多媒体模块
    private LineRecordInfo recordInfo;//录音模块
    //以下模块按需创建，需要通过调用创建实例的方法
    private IPVTLineInfo ipvtLineInfo;
    /**
     * Null until createMulticastLineInfo runs; the paging getters return false or -1 while it is
     * absent.
     */
    private MulticastInfo multicastInfo;
    /**
     * Null until createLineMembersInfo runs; getLineMembers returns null while it is absent.
     */
    private LineMembersInfo lineMembersInfo;

    public LineBaseInfo getBaseInfo() {
        return baseInfo;
    }

    public LineStatusInfo getStatusInfo() {
        return statusInfo;
    }

    public LineMediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public LineRecordInfo getRecordInfo() {
        return recordInfo;
    }

    /**
     * May return null, because the IPVT module exists only after createIPVTLineInfo and setIdle
     * drops it again.
     */
    public IPVTLineInfo getIPVTLineInfo() {
        return ipvtLineInfo;
    }

    public MulticastInfo getMulticastInfo() {
        return multicastInfo;
    }

    public LineMembersInfo getLineMembersInfo() {
        return lineMembersInfo;
    }

    //按需创建IPVTLineInfo
    public void createIPVTLineInfo() {
        // Keeps an existing instance, so repeated calls do not discard data already stored in it;
        // the other two create methods follow the same rule.
        if (ipvtLineInfo == null) {
            ipvtLineInfo = new IPVTLineInfo();
        }
    }

    //按需创建MulticastLineInfo
    public void createMulticastLineInfo() {
        if (multicastInfo == null) {
            multicastInfo = new MulticastInfo();
        }
    }

    //按需创建LineMembersInfo
    public void createLineMembersInfo() {
        if (lineMembersInfo == null) {
            lineMembersInfo = new LineMembersInfo();
        }
    }

    /**
     * A line counts as in use when its id is anything but -1; a missing base module also yields
     * -1, so such a line reads as unused.
     */
    public boolean isInUse() {
        return getLineId() != -1;
    }

    public int getLineId() {
        if (baseInfo != null) {
            return baseInfo.getLineId();
        }

        return -1;
    }

    /**
     * The line-type tests read the base module and report false when it is absent, so a line with
     * no base module matches no type.
     */
    public boolean isSipLine() {
        if (baseInfo != null) {
            return baseInfo.isSipLine();
        }

        return false;
    }

    public boolean isMulticastLine() {
        if (baseInfo != null) {
            return baseInfo.isMulticastLine();
        }

        return false;
    }

    public boolean isBluetoothLine() {
        if (baseInfo != null) {
            return baseInfo.isBluetoothLine();
        }

        return false;
    }

    public boolean isFXOLine() {
        if (baseInfo != null) {
            return baseInfo.isFXOLine();
        }

        return false;
    }

    public String getDialId() {
        if (baseInfo != null) {
            return baseInfo.getDialId();
        }

        return "";
    }

    /**
     * Numeric base fields return -1 when the base module is missing, which keeps that case apart
     * from a real id or index of 0.
     */
    public int getAccountId() {
        if (baseInfo != null) {
            return baseInfo.getAccountId();
        }

        return -1;
    }

    public int getCallMode() {
        if (baseInfo != null) {
            return baseInfo.getCallMode();
        }

        return -1;
    }

    public int getCallDirection() {
        if (baseInfo != null) {
            return baseInfo.getCallDirection();
        }

        return -1;
    }


    public int getMpkMode() {
        if (baseInfo != null) {
            return baseInfo.getMpkMode();
        }

        return -1;
    }

    public int getMpkIndex() {
        if (baseInfo != null) {
            return baseInfo.getMpkIndex();
        }

        return -1;
    }

    public int getConfSeatId() {
        if (baseInfo != null) {
            return baseInfo.getConfSeatId();
        }

        return -1;
    }

    public String getLocalName() {
        if (baseInfo != null) {
            return baseInfo.getLocalName();
        }

        return "";
    }

    public String getLocalNumber() {
        if (baseInfo != null) {
            return baseInfo.getLocalNumber();
        }

        return "";
    }

    /**
     * Shows only the number when the name is empty or equal to it, to avoid repeating it;
     * otherwise it builds name(number). For example, name Desk with number 1001 gives Desk(1001),
     * while name 1001 with number 1001 gives 1001.
     */
    public String getLocalNameAndNumber() {
        String num = getLocalNumber();
        if (TextUtils.isEmpty(getLocalName()) ||
                getLocalName().equals(num)) {
            return num;
        }

        return getLocalName() + "(" + getLocalNumber() + ")";
    }

    /**
     * Uses the same test as getLocalNameAndNumber, but returns the name alone when it differs from
     * the number.
     */
    public String getLocalNameOrNumber() {
        String num = getLocalNumber();
        if (TextUtils.isEmpty(getLocalName()) ||
                getLocalName().equals(num)) {
            return num;
        }

        return getLocalName();
    }

    /**
     * Returns the remote real number, which the remote name helpers compare against the display
     * name.
     */
    public String getRemoteNumber() {
        if (baseInfo != null) {
            return baseInfo.getRemoteRealNumber();
        }

        return "";
    }

    public String getRemoteName() {
        if (baseInfo != null) {
            return baseInfo.getRemoteDisplayName();
        }

        return "";
    }

    /**
     * Same rule as the local form, using the remote display name and real number; with no base
     * module both are empty, so the result is empty.
     */
    public String getRemoteNameAndNumber() {
        String num = getRemoteNumber();
        if (TextUtils.isEmpty(getRemoteName()) ||
                getRemoteName().equals(num)) {
            return num;
        }

        return getRemoteName() + "(" + getRemoteNumber() + ")";
    }

    public String getRemoteNameOrNumber() {
        String num = getRemoteNumber();
        if (TextUtils.isEmpty(getRemoteName()) ||
                getRemoteName().equals(num)) {
            return num;
        }

        return getRemoteName();
    }

    /**
     * Without an IPVT module, the fixed string 80000 is returned instead of an empty string.
     */
    public String getIPVTRemoteNumber() {
        if (ipvtLineInfo != null) {
            return ipvtLineInfo.getIPVTRemoteNumber();
        }

        return "80000";
    }

    /**
     * Falls back to the IPVT remote number when the stored name is empty, and to 80000 when there
     * is no IPVT module at all.
     */
    public String getIPVTRemoteName() {
        if (ipvtLineInfo != null) {
            String remoteName = ipvtLineInfo.getIPVTRemoteName();
            return TextUtils.isEmpty(remoteName) ? getIPVTRemoteNumber() : remoteName;
        }

        return "80000";
    }

    /**
     * Returns null when no base module exists, so callers must handle a missing photo.
     */
    public Bitmap getRemotePhoto() {
        if (baseInfo != null) {
            return baseInfo.getRemoteContactPhoto();
        }

        return null;
    }

    public String getRingTone() {
        if (baseInfo != null) {
            return baseInfo.getRingTone();
        }

        return "";
    }

    public boolean isDiverted() {
        if (baseInfo != null) {
            return baseInfo.isDiverted();
        }

        return false;
    }

    public boolean isTransferred() {
        if (baseInfo != null) {
            return baseInfo.isTransferred();
        }

        return false;
    }

    public String getDiversionNameOrNumber() {
        if (baseInfo != null) {
            return baseInfo.getDiversionNameOrNumber();
        }

        return "";
    }

    /**
     * Start times read 0 when the status module is missing.
     */
    public long getSystemStartTime() {
        if (statusInfo != null) {
            return statusInfo.getSystemStartTime();
        }

        return 0L;
    }

    public long getRealStartTime() {
        if (statusInfo != null) {
            return statusInfo.getRealStartTime();
        }

        return 0L;
    }

    /**
     * Returns -1 when the status module is missing. The tests below compare this one value against
     * fixed codes, so a missing module fails every one of them except isIdle.
     */
    public int getStatus() {
        if (statusInfo != null) {
            return statusInfo.getStatus();
        }

        return -1;
    }

    /**
     * Idle covers a missing status module and the status codes 0 and 7. A line with status 7 is
     * therefore both idle and ending.
     */
    public boolean isIdle() {
        return statusInfo == null || getStatus() == 0 ||
                getStatus() == 7;
    }

    public boolean isDialing() {
        return getStatus() == 1;
    }

    public boolean isCalling() {
        return getStatus() == 3;
    }

    public boolean isRinging() {
        return getStatus() == 2;
    }

    public boolean isRingback() {
        return getStatus() == 12;
    }

    public boolean isConnected() {
        return getStatus() == 4;
    }

    public boolean isEnding() {
        return getStatus() == 7;
    }

    public boolean isFailed() {
        return getStatus() == 8;
    }

    public boolean isOnPreview() {
        return getStatus() == 14;
    }

    public boolean isVerifing() {
        return getStatus() == 15;
    }

    public boolean isTimeout() {
        return getStatus() == 16;
    }

    /**
     * Tests the status code 5, unlike isOnHeld and isOnHoldByUser, which read separate flags from
     * the status module.
     */
    public boolean isOnHold() {
        return getStatus() == 5;
    }

    /**
     * Reads a status-module flag that is independent of the status code, so it can differ from
     * isOnHold.
     */
    public boolean isOnHeld() {
        if (statusInfo != null) {
            return statusInfo.isOnHeld();
        }

        return false;
    }

    public boolean isRingingMuted() {
        if (statusInfo != null) {
            return statusInfo.isRingingMuted();
        }

        return false;
    }

    public boolean isLocalMuted() {
        if (statusInfo != null) {
            return statusInfo.isLocalMuted();
        }

        return false;
    }

    public boolean isRemoteMuted() {
        if (statusInfo != null) {
            return statusInfo.isRemoteMuted();
        }

        return false;
    }

    public boolean isRemoteBlocked() {
        if (statusInfo != null) {
            return statusInfo.isRemoteBlocked();
        }

        return false;
    }

    public boolean isOnHoldByUser() {
        if (statusInfo != null) {
            return statusInfo.isOnHoldByUser();
        }

        return false;
    }

    public int getErrMsgType() {
        if (statusInfo != null) {
            return statusInfo.getErrMsgType();
        }

        return -1;
    }

    /**
     * Reads the status module's message code; returns -1 when the module is absent.
     */
    public int getErrCode() {
        if (statusInfo != null) {
            return statusInfo.getErrMsgCode();
        }

        return -1;
    }

    /**
     * True for error code 4 or any code above 14. For example, 15 and 20 qualify, while 14 and the
     * missing-module value -1 do not.
     */
    public boolean isNeedTryReCall() {
        return getErrCode() == 4 || getErrCode() > 14;
    }

    public boolean isInConf() {
        if (statusInfo != null) {
            return statusInfo.isInConf();
        }

        return false;
    }

    public boolean isInUcmConf() {
        if (statusInfo != null) {
            return statusInfo.isInUcmConf();
        }

        return false;
    }

    public boolean isRejected() {
        if (statusInfo != null) {
            return statusInfo.isRejected();
        }

        return false;
    }

    public boolean isOrignalEnded() {
        if (statusInfo != null) {
            return statusInfo.isOrignalEnded();
        }

        return false;
    }

    public boolean isUseSrtp() {
        if (statusInfo != null) {
            return statusInfo.isSrtpUsed();
        }

        return false;
    }

    public boolean isEnableCallLog() {
        if (statusInfo != null) {
            return statusInfo.isEnableCallLog();
        }

        return false;
    }

    public boolean isCallLogSaved() {
        if (statusInfo != null) {
            return statusInfo.isCallLogSaved();
        }

        return false;
    }

    public boolean isAutoAnswered() {
        if (statusInfo != null) {
            return statusInfo.isAutoAnswered();
        }

        return false;
    }

    /**
     * DTMF and feature-code strings come from the status module and are empty when it is absent.
     */
    public String getDtmfStr() {
        if (statusInfo != null) {
            return statusInfo.getDtmfStr();
        }

        return "";
    }

    public String getRecordFeatureCode() {
        if (statusInfo != null) {
            return statusInfo.getRecordFeatureCode();
        }

        return "";
    }

    public String getCallParkFeatureCode() {
        if (statusInfo != null) {
            return statusInfo.getCallParkFeatureCode();
        }

        return "";
    }

    /**
     * From here, the media getters return -1, false or an empty string when the media module is
     * missing.
     */
    public int getAudioCodec() {
        if (mediaInfo != null) {
            return mediaInfo.getAudioCodec();
        }

        return -1;
    }

    public int getVideoCodec() {
        if (mediaInfo != null) {
            return mediaInfo.getVideoCodec();
        }

        return -1;
    }

    public int getVideoStatus() {
        if (mediaInfo != null) {
            return mediaInfo.getVideoStatus();
        }

        return -1;
    }

    public boolean isVideoOn() {
        if (mediaInfo != null) {
            return mediaInfo.isVideoOn();
        }

        return false;
    }

    public boolean isVideoConnected() {
        if (mediaInfo != null) {
            return mediaInfo.isVideoConnected();
        }

        return false;
    }

    public boolean isVideoHolding() {
        if (mediaInfo != null) {
            return mediaInfo.isVideoHolding();
        }

        return false;
    }

    public boolean isNeedShowRemoteVideo() {
        if (mediaInfo != null) {
            return mediaInfo.isNeedShowRemoteVideo();
        }

        return false;
    }

    public boolean isNeedShowLocalVideo() {
        if (mediaInfo != null) {
            return mediaInfo.isNeedShowLocalVideo();
        }

        return false;
    }

    public boolean isVideoInviteNeedAck() {
        if (mediaInfo != null) {
            return mediaInfo.isVideoInviteNeedAck();
        }

        return false;
    }

    public boolean isDisplayPresentationStream() {
        if (mediaInfo != null) {
            return mediaInfo.isDisplayPresentationStream();
        }

        return false;
    }

    public int getPresentationMode() {
        if (mediaInfo != null) {
            return mediaInfo.getPresentationMode();
        }

        return -1;
    }

    public int getPresentationSource() {
        if (mediaInfo != null) {
            return mediaInfo.getPresentationSource();
        }

        return -1;
    }

    public boolean isPresentationWithBFCP() {
        if (mediaInfo != null) {
            return mediaInfo.isPresentationWithBFCP();
        }

        return false;
    }

    public boolean isPresentationWithPC() {
        if (mediaInfo != null) {
            return mediaInfo.isPresentationWithPC();
        }

        return false;
    }

    public boolean isSupportBFCP() {
        if (mediaInfo != null) {
            return mediaInfo.isSupportBFCP();
        }

        return false;
    }

    public boolean isRecvingPresentation() {
        if (mediaInfo != null) {
            return mediaInfo.isRecvingPresentation();
        }

        return false;
    }

    public boolean isSendingPresentation() {
        if (mediaInfo != null) {
            return mediaInfo.isSendingPresentation();
        }

        return false;
    }

    public boolean isSendPresentationOwn() {
        if (mediaInfo != null) {
            return mediaInfo.isSendPresentationOwn();
        }

        return false;
    }

    public int getPresentationStatus() {
        if (mediaInfo != null) {
            return mediaInfo.getPresentationStatus();
        }

        return -1;
    }

    public String getAudioSendDetail() {
        if (mediaInfo != null) {
            return mediaInfo.getAudioSendDetail();
        }

        return "";
    }

    public String getAudioRecvDetail() {
        if (mediaInfo != null) {
            return mediaInfo.getAudioRecvDetail();
        }

        return "";
    }

    public String getVideoSendDetail() {
        if (mediaInfo != null) {
            return mediaInfo.getVideoSendDetail();
        }

        return "";
    }

    public String getVideoRecvDetail() {
        if (mediaInfo != null) {
            return mediaInfo.getVideoRecvDetail();
        }

        return "";
    }

    public String getPresentationDetail() {
        if (mediaInfo != null) {
            return mediaInfo.getPresentationDetail();
        }

        return "";
    }

    public int getPicType() {
        if (mediaInfo != null) {
            return mediaInfo.getPicType();
        }

        return -1;
    }

    public String getPicAddr() {
        if (mediaInfo != null) {
            return mediaInfo.getPicAddr();
        }

        return "";
    }

    /**
     * Returns a new empty layout instead of null when the media module is missing; changes made to
     * that object are not kept.
     */
    public VideoLayoutInfo getLcdVideoLayout() {
        if (mediaInfo != null) {
            return mediaInfo.getLcdLayout();
        }

        return new VideoLayoutInfo();
    }

    /**
     * The record getters return an empty name, a start time of 0, false flags and error code -1
     * when the record module is missing.
     */
    public String getRecordName() {
        if (recordInfo != null) {
            return recordInfo.getRecordName();
        }

        return "";
    }

    public long getRecordStartTime() {
        if (recordInfo != null) {
            return recordInfo.getRecordStartTime();
        }

        return 0L;
    }

    public boolean isRecording() {
        if (recordInfo != null) {
            return recordInfo.isRecording();
        }

        return false;
    }

    public boolean isLocalRecording() {
        if (recordInfo != null) {
            return recordInfo.isLocalRecording();
        }

        return false;
    }

    public boolean isServerRecording() {
        if (recordInfo != null) {
            return recordInfo.isServerRecording();
        }

        return false;
    }

    public int getRecordErrCode() {
        if (recordInfo != null) {
            return recordInfo.getErrCode();
        }

        return -1;
    }

    /**
     * The paging state getters read the multicast module and stay false until
     * createMulticastLineInfo has run and the module is filled.
     */
    public boolean isPagingSpeaking() {
        if (multicastInfo != null) {
            return multicastInfo.isPagingSpeaking();
        }

        return false;
    }

    public boolean isPagingListening() {
        if (multicastInfo != null) {
            return multicastInfo.isPagingListening();
        }

        return false;
    }

    public boolean isPagingEnd() {
        if (multicastInfo != null) {
            return multicastInfo.isPagingEnd();
        }

        return false;
    }

    public boolean isPagingStop() {
        if (multicastInfo != null) {
            return multicastInfo.isPagingStop();
        }

        return false;
    }

    /**
     * True when paging has ended and the last multicast status was 2; isPagingListenInterrupt
     * makes the same test with last status 0.
     */
    public boolean isPagingSpeakInterrupt() {
        if (multicastInfo == null) {
            return false;
        }

        return multicastInfo.isPagingEnd() && multicastInfo.getLastStatus() == 2;
    }

    public boolean isPagingListenInterrupt() {
        if (multicastInfo == null) {
            return false;
        }

        return multicastInfo.isPagingEnd() && multicastInfo.getLastStatus() == 0;
    }

    /**
     * Gives whole seconds since the last paging end on the elapsedRealtime clock, so the end time
     * must come from that clock. For example, now 125400 ms and end 120000 ms give 5400 / 1000 =
     * 5, truncated. Returns -1 when there is no multicast module or no end time above 0.
     */
    public int getPagingEndPastTime() {
        if (multicastInfo != null && multicastInfo.getLastEndTime() > 0) {
            return (int) ((SystemClock.elapsedRealtime() - multicastInfo.getLastEndTime()) / 1000);
        }

        return -1;
    }

    /**
     * Returns null, not an empty list, when the members module was never created.
     */
    public List<LineMember> getLineMembers() {
        if (lineMembersInfo != null) {
            return lineMembersInfo.getLineMembers();
        }
        return null;
    }

    public boolean isSupportedFecc() {
        return statusInfo.isSupportedFecc();
    }

    /*---------------------------- build function --------------------------*/

    public BaseLine() {
        // Creates and resets the four core modules; the on-demand modules stay null.
        setIdle();
    }

    /**
     * setIdle runs first. Core modules that other lacks stay here as fresh reset instances, and
     * on-demand modules it lacks stay null. copyFrom then replaces only the modules other holds.
     */
    public BaseLine(BaseLine other) {
        setIdle();

        copyFrom(other);
    }

    /**
     * Creates each core module only when missing and resets all four in place. Existing IPVT and
     * multicast modules are reset and then released, and the members module is released.
     * Afterwards getIPVTLineInfo, getMulticastInfo and getLineMembersInfo return null until the
     * create methods run again.
     */
    public void setIdle() {
        if (baseInfo == null) {
            baseInfo = new LineBaseInfo();
        }

        if (statusInfo == null) {
            statusInfo = new LineStatusInfo();
        }

        if (mediaInfo == null) {
            mediaInfo = new LineMediaInfo();
        }

        if (recordInfo == null) {
            recordInfo = new LineRecordInfo();
        }

        if (ipvtLineInfo != null) {
            ipvtLineInfo.setIdle();
            ipvtLineInfo = null;
        }

        if (multicastInfo != null) {
            multicastInfo.setIdle();
            multicastInfo = null;
        }

        if (lineMembersInfo != null) {
            lineMembersInfo = null;
        }

        baseInfo.setIdle();
        statusInfo.setIdle();
        mediaInfo.setIdle();
        recordInfo.setIdle();
    }

    /**
     * Copies each module that line holds into a new object through its copy constructor, so the
     * two lines never share a module instance. A module that is null in line leaves this line's
     * current one untouched, because copyFrom itself resets nothing.
     */
    protected void copyFrom(BaseLine line) {
        if (line.baseInfo != null) {
            baseInfo = new LineBaseInfo(line.baseInfo);
        }

        if (line.statusInfo != null) {
            statusInfo = new LineStatusInfo(line.statusInfo);
        }

        if (line.mediaInfo != null) {
            mediaInfo = new LineMediaInfo(line.mediaInfo);
        }

        if (line.recordInfo != null) {
            recordInfo = new LineRecordInfo(line.recordInfo);
        }

        if (line.ipvtLineInfo != null) {
            ipvtLineInfo = new IPVTLineInfo(line.ipvtLineInfo);
        }

        if (line.multicastInfo != null) {
            multicastInfo = new MulticastInfo(line.multicastInfo);
        }

        if (line.lineMembersInfo != null) {
            lineMembersInfo = new LineMembersInfo(line.lineMembersInfo);
        }
    }

    /**
     * An absent on-demand module prints as an empty segment, so the output still has one marker
     * line per module.
     */
    @Override
    public String toString() {
        return TAG + " [\n" +
                "------>" + baseInfo.toString() + "\n" +
                "------>" + statusInfo.toString() + "\n" +
                "------>" + mediaInfo.toString() + "\n" +
                "------>" + recordInfo.toString() + "\n" +
                "------>" + (ipvtLineInfo != null ? ipvtLineInfo.toString() : "") + "\n" +
                "------>" + (multicastInfo != null ? multicastInfo.toString() : "") + "\n" +
                "------>" + (lineMembersInfo != null ? lineMembersInfo.toString() : "") + "]";
    }

    public static final Creator<BaseLine> CREATOR = new Creator<BaseLine>() {
        @Override
        public BaseLine createFromParcel(Parcel source) {
            return new BaseLine(source);
        }

        @Override
        public BaseLine[] newArray(int size) {
            return new BaseLine[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all seven modules in a fixed order, including null on-demand ones, which
     * writeParcelable records as null. The Parcel constructor must read them back in exactly this
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(baseInfo, flags);
        dest.writeParcelable(statusInfo, flags);
        dest.writeParcelable(mediaInfo, flags);
        dest.writeParcelable(recordInfo, flags);
        dest.writeParcelable(ipvtLineInfo, flags);
        dest.writeParcelable(multicastInfo, flags);
        dest.writeParcelable(lineMembersInfo, flags);
    }

    /**
     * Does not call setIdle, so each field takes exactly what the parcel held; a module written as
     * null stays null, and its getters return their defaults.
     */
    protected BaseLine(Parcel in) {
        baseInfo = in.readParcelable(LineBaseInfo.class.getClassLoader());
        statusInfo = in.readParcelable(LineStatusInfo.class.getClassLoader());
        mediaInfo = in.readParcelable(LineMediaInfo.class.getClassLoader());
        recordInfo = in.readParcelable(LineRecordInfo.class.getClassLoader());
        ipvtLineInfo = in.readParcelable(IPVTLineInfo.class.getClassLoader());
        multicastInfo = in.readParcelable(MulticastInfo.class.getClassLoader());
        lineMembersInfo = in.readParcelable(LineMembersInfo.class.getClassLoader());
    }

}
