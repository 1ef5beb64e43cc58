// Stand-in for the device SDK (the desk phone vendor's SDK, not in this tree): only the members the given code calls.
package com.gs.phone.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Members of a line; the stand-in phone reports none.
 */
public class LineMembersInfo implements Parcelable {

    public LineMembersInfo() {
    }

    public LineMembersInfo(LineMembersInfo other) {
    }

    public List<LineMember> getLineMembers() {
        return new ArrayList<LineMember>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
