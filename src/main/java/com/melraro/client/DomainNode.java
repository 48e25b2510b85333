/*
 * Represents a domain node identified by its road string, which serves as its id and is written to
 * a Parcel after the TSNode fields. queryPUIDRes gathers PUIDs from PeerUnit children under the
 * node's lock and then hands them with the MC channel to MCHelper. addAllPUs is the method here
 * that adds PeerUnits to that child map and sets their parent.
 */
package com.melraro.client;

import android.os.Parcel;

import com.melraro.channel.MC;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DomainNode extends TSNode {
    private final String mDomainRoad;
    /*
        域节点
     */
    public DomainNode(String road){
        mDomainRoad = road;
        int i = road.indexOf("");
        if(i == -1){
            mName = road;
        }else{
            mName = road.substring(0, i);
        }
    }
    public DomainNode(){
        this("");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass fields, in the same order the Parcel constructor reads them
        // back.
        dest.writeString(mDomainRoad);
    }

    protected DomainNode(Parcel in) {
        super(in);
        mDomainRoad = in.readString();
    }

    @Override
    public String id() {
        return mDomainRoad;
    }

    /*
        查询设备集合
     */
    public int queryPUIDSets(MC mc, int offset, int[] range, PeerUnit[] deviceArr) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        return MCHelper.queryPUIDSets(mc, this, offset, range, deviceArr);
    }

    /*
        查询设备集合中的资源
     */
    public int queryPUIDRes(MC mc, int offset, int[] range) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        int t = 0;
        // If fewer PUs remain than range[0], the unfilled slots stay null in the array passed to
        // MCHelper.
        String[] ids = new String[range[0]];
        synchronized (this){
            for(TSNode node:mID2Children.values()){
                if(!(node instanceof PeerUnit))continue;//只接受PU
                // offset is used as a skip count. With range[0]=10 and offset=20, the first 20 PU
                // children are passed over and at most the next 10 are taken.
                if(t < offset){
                    ++t;
                    continue;
                }
                ids[t++ - offset] = ((PeerUnit)node).getPuid();
                if(t == range[0] + offset)break;
            }
        }
        // t stays at or below offset when no PU child is left past the skipped ones.
        if(t <= offset){
            range[0] = 0;//已经没有子节点需要查询了
            return 0;
        }

        // On success range[0] becomes the count actually taken: 25 PU children with offset 20 and
        // range[0] 10 end with t=25 and range[0]=5. A nonzero ret leaves range[0] as given.
        int ret = MCHelper.queryPUIDRes(mc, this, ids);
        if(ret == 0){
            range[0] = t - offset;
        }
        return ret;
    }

    /**
     * cnt is an end index, not a count: idx 2 with cnt 5 adds pus[2], pus[3] and pus[4]. Children
     * are keyed by id(), so a PU whose id is already present replaces the earlier child.
     */
    public void addAllPUs(PeerUnit[] pus, int idx, int cnt){
        synchronized (this){
            Map<String,TSNode> id2nodes = mID2Children;
            while(idx < cnt){
                id2nodes.put(pus[idx].id(), pus[idx]);
                pus[idx].mParent = this;
                ++idx;
            }

        }
    }

    public String getDomainRoad() {
        return mDomainRoad;
    }
}
