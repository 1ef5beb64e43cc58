/*
 * Holds conference state in two parts, a status part and a record part, and reads their values
 * through null-guarded getters. When a part is missing, each getter returns a fixed default such
 * as 0, false, an empty string, -1 or 3. Every constructor calls setIdle first, so both parts
 * exist and are reset. The copy constructor then deep-copies another conference's parts, and the
 * Parcel constructor replaces them with what the parcel held. Writing and reading a parcel must
 * keep the same order: status, then record.
 */
package com.gs.phone.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.gs.phone.entity.module.ConfRecordInfo;
import com.gs.phone.entity.module.ConfStatusInfo;

import java.io.Serializable;

public class BaseConf implements Parcelable, Serializable {
    private static final String TAG = "BaseConf";

    /**
     * Source of the timing, hold, mute, camera, DTMF, presentation and layout values; every status
     * getter reads through this field.
     */
    private ConfStatusInfo statusInfo;
    /**
     * Source of the record name, start time, recording flags and error code; every record getter
     * reads through this field.
     */
    private ConfRecordInfo recordInfo;

    public ConfStatusInfo getStatusInfo() {
        return statusInfo;
    }

    public ConfRecordInfo getRecordInfo() {
        return recordInfo;
    }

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

    public boolean isOpen() {
        if (statusInfo != null) {
            return statusInfo.isOpen();
        }

        return false;
    }

    public boolean isOnHold() {
        if (statusInfo != null) {
            return statusInfo.isOnHold();
        }

        return false;
    }

    public boolean isOnHoldByUser() {
        if (statusInfo != null) {
            return statusInfo.isOnHoldByUser();
        }

        return false;
    }

    public boolean isHostOnMute() {
        if (statusInfo != null) {
            return statusInfo.isHostOnMute();
        }

        return false;
    }

    public boolean isAllMemberOnMute() {
        if (statusInfo != null) {
            return statusInfo.isAllMemberOnMute();
        }

        return false;
    }

    public boolean isBlockCamera() {
        if (statusInfo != null) {
            return statusInfo.isBlockCamera();
        }

        return false;
    }

    public boolean hasMutedMember() {
        if (statusInfo != null) {
            return statusInfo.hasMutedMember();
        }

        return false;
    }

    public String getDtmfStr() {
        if (statusInfo != null) {
            return statusInfo.getDtmfStr();
        }

        return "";
    }

    public int getHostSeatId() {
        if (statusInfo != null) {
            return statusInfo.getHostSeatId();
        }

        return 0;
    }

    public int getPresentationDirection() {
        if (statusInfo != null) {
            return statusInfo.getPresentationDirection();
        }

        // With no status part, the presentation direction defaults to 3, not the 0, -1 or false
        // used by the other getters.
        return 3;
    }

    /**
     * Does nothing when the status part is missing, so the value is dropped rather than stored for
     * later.
     */
    public void setPresentationDirection(int dir) {
        if (statusInfo != null) {
            statusInfo.setPresentationDirection(dir);
        }
    }

    public boolean isSendPresentationOwn() {
        if (statusInfo != null) {
            return statusInfo.isSendPresentationOwn();
        }

        return false;
    }

    public VideoLayoutInfo getLcdVideoLayout() {
        if (statusInfo != null) {
            return statusInfo.getLcdLayout();
        }

        // Returns a new empty layout instead of null, so callers need no null check; changes made
        // to that object are not kept anywhere.
        return new VideoLayoutInfo();
    }

    public boolean isInVideoMode() {
        if (statusInfo != null) {
            return statusInfo.isInVideoMode();
        }

        return false;
    }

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

        // -1 marks a missing record part.
        return -1;
    }

    /*---------------------------- build function --------------------------*/

    public BaseConf() {
        // Creates and resets both parts, so every getter has a part to read from.
        setIdle();
    }

    /**
     * setIdle runs first, so a part that other lacks stays here as a fresh reset instance instead
     * of null; copyFrom then replaces only the parts other holds.
     */
    public BaseConf(BaseConf other) {
        setIdle();

        copyFrom(other);
    }

    /**
     * Creates a part only when it is missing and then resets both, so repeated calls reuse the
     * same instances instead of allocating new ones.
     */
    public void setIdle() {
        if (statusInfo == null) {
            statusInfo = new ConfStatusInfo();
        }

        if (recordInfo == null) {
            recordInfo = new ConfRecordInfo();
        }

        statusInfo.setIdle();
        recordInfo.setIdle();
    }

    /**
     * Builds new part objects through their copy constructors, so this conference and other never
     * share a part instance; a null part in other leaves the current one here in place.
     */
    protected void copyFrom(BaseConf other) {
        if (other.statusInfo != null) {
            statusInfo = new ConfStatusInfo(other.statusInfo);
        }

        if (other.recordInfo != null) {
            recordInfo = new ConfRecordInfo(other.recordInfo);
        }
    }

    /**
     * Android uses this to rebuild a BaseConf through the Parcel constructor and to allocate typed
     * arrays of it.
     */
    public static final Creator<BaseConf> CREATOR = new Creator<BaseConf>() {
        @Override
        public BaseConf createFromParcel(Parcel source) {
            return new BaseConf(source);
        }

        @Override
        public BaseConf[] newArray(int size) {
            return new BaseConf[size];
        }
    };

    /**
     * The readParcelable results overwrite the instances setIdle created; a part written as null
     * comes back null, and its getters then return their defaults.
     */
    public BaseConf(Parcel in) {
        setIdle();
        statusInfo = in.readParcelable(ConfStatusInfo.class.getClassLoader());
        recordInfo = in.readParcelable(ConfRecordInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes status, then record; the Parcel constructor reads in the same order, so the two must
     * change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(statusInfo, flags);
        dest.writeParcelable(recordInfo, flags);
    }

    @Override
    public String toString() {
        return "BaseLine [," + statusInfo.toString() + "," + recordInfo.toString() + "]";
    }
}
