/*
 * A PU resource that adds a usable flag to PeerUnit and is keyed by its resource id rather than
 * the bare PUID. As a result, several resources of one device can sit together in one child map.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class PeerUnitRes extends PeerUnit{
    protected boolean mUsable;//是否可用

    public PeerUnitRes() {
        mUsable = true;
    }

    public boolean isUsable() {
        return mUsable;
    }

    @Override
    public String id() {
        return generateResId();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended after every PeerUnit field, matching the constructor, which reads it only once
        // super(in) has consumed them.
        dest.writeInt(mUsable ? 1 : 0);
    }

    protected PeerUnitRes(Parcel in) {
        super(in);
        mUsable = in.readInt() == 1;
    }

    /**
     * A separate creator, so unparceling yields a PeerUnitRes with mUsable rather than a plain
     * PeerUnit.
     */
    public static final Parcelable.Creator<PeerUnitRes> CREATOR = new Parcelable.Creator<PeerUnitRes>() {
        @Override
        public PeerUnitRes createFromParcel(Parcel in) {
            return new PeerUnitRes(in);
        }

        @Override
        public PeerUnitRes[] newArray(int size) {
            return new PeerUnitRes[size];
        }
    };
}
