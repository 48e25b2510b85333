/*
 * Describes a PU device: its ID, resource type and index, enable and online flags, gateway, model,
 * type, versions, device id, remark and position, with getters, a few setters and Parcel support.
 * A parent's child map keys it by PUID through id(), while generateResId joins PUID, resource type
 * and index into a resource key. queryPuidRes passes the channel and this unit to MCHelper to load
 * the unit's resources.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.melraro.channel.MC;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

//PU设备
public class PeerUnit extends TSNode{
    protected String mPuid,//PU ID
            mResType;//资源类型,默认ST
    protected int mResIdx;//资源序号

    protected boolean mEnable, mOnline;//是否启用设备,是否在线

    protected String mImmitted,//接入网关
                     mModel,//设备型号
                     mType,//设备类型
                    mManufactureID,
                    mHardwareVersion,
                    mSoftwareVersion,
            mDeviceId,
    mRemark;
    protected double mLongitude, mLatitude;//经度,纬度

    public PeerUnit() {
        // Defaults are an empty PUID, type ST at index 0, enabled, online and position 0.0; the
        // remaining strings stay null until set.
        mPuid = "";
        mResType = "ST";
        mResIdx = 0;
        mEnable = true;
        mOnline = true;
        mLongitude = mLatitude = 0.0d;
    }
    //    合成资源id
    public final String generateResId(){
        // PUID P1 with type ST and index 0 yields P1_ST_0.
        return String.format("%s_%s_%d",mPuid, mResType, mResIdx);
    }

    @Override
    public String id() {
        return mPuid;
    }

    //查询PU下的资源
    public int queryPuidRes(MC mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        return MCHelper.queryPUIDRes(mc, this);
    }

    //获取资源类型
    public String getResType(){
        return this.mResType;
    }
    public String getPuid(){
        return this.mPuid;
    }
    public int getResIdx(){
        return this.mResIdx;
    }

    //是否是编码器
    public boolean isENC(){
        // Calling equals on the literal makes a null mType give false instead of throwing.
        return "ENC".equals(this.mType);
    }

    //是否是WENC设备
    public boolean isWENC(){
        return "WENC".equals(this.mType);
    }

    public boolean isOnline(){
        return mOnline;
    }
    public boolean isEnable(){return mEnable;}
    //设备型号
    public String getModel(){
        return this.mModel;
    }
    public String getHardwareVersion(){return this.mHardwareVersion;}
    public String getSoftwareVersion(){return this.mSoftwareVersion;}

    public String getRemark() {return this.mRemark;}

    public void setOnline(boolean online) {
        this.mOnline = online;
    }
//    经纬度
    public double getLng(){
        return this.mLongitude;
    }
    public double getLat(){
        return this.mLatitude;
    }

    public void setName(String name){
        this.mName = name;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Fields must be written in exactly the order the Parcel constructor reads them; changing
        // one side alone shifts every later value.
        dest.writeString(mPuid);
        dest.writeString(mResType);
        dest.writeInt(mResIdx);
        // Booleans travel as 1 or 0, and the constructor reads anything but 1 as false.
        dest.writeInt(mEnable? 1 : 0);
        dest.writeInt(mOnline ? 1 : 0);
        dest.writeString(mImmitted);
        dest.writeString(mModel);
        dest.writeString(mType);
        dest.writeString(mManufactureID);
        dest.writeString(mHardwareVersion);
        dest.writeString(mSoftwareVersion);
        dest.writeDouble(mLongitude);
        dest.writeDouble(mLatitude);
        dest.writeString(mDeviceId);
        dest.writeString(mRemark);


    }

    protected PeerUnit(Parcel in) {
        super(in);
        mPuid = in.readString();
        mResType = in.readString();
        mResIdx = in.readInt();
        mEnable = in.readInt() == 1;
        mOnline = in.readInt() == 1;
        mImmitted = in.readString();
        mModel = in.readString();
        mType = in.readString();
        mManufactureID = in.readString();
        mHardwareVersion = in.readString();
        mSoftwareVersion = in.readString();
        mLongitude = in.readDouble();
        mLatitude = in.readDouble();
        mDeviceId = in.readString();
        mRemark = in.readString();
    }

    /**
     * Android uses this to rebuild a PeerUnit from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<PeerUnit> CREATOR = new Parcelable.Creator<PeerUnit>() {
        @Override
        public PeerUnit createFromParcel(Parcel in) {
            return new PeerUnit(in);
        }

        @Override
        public PeerUnit[] newArray(int size) {
            return new PeerUnit[size];
        }
    };


}
