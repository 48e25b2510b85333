/*
 * A tree node that stands for either a group or a group branch node, and refreshes its children
 * through MCHelper. Each query first removes, under the node's lock, only the child kind it is
 * about to reload. It then calls MCHelper with 0 and Integer.MAX_VALUE.
 */
package com.melraro.client;

import com.melraro.channel.MC;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PUGroup extends TSNode{
    protected String mRefreshInterval, mRefreshTime;
    protected int mIndex, mNodeIndex;//mIndex:分组id; mNodeIndex:分组节点id, 非0:分组节点; == 0:分组

    public boolean isPUGroupNode(){return mNodeIndex != 0;}//分组节点? true:false

    @Override
    public String id() {
        // mNodeIndex wins when nonzero: mIndex 3 with mNodeIndex 0 gives "3", while mNodeIndex 7
        // gives "7".
        return String.valueOf( isPUGroupNode() ? mNodeIndex : mIndex );
    }

    //查询分组分支状态
    public int queryPUGroupNode(MC mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        //clear old
        synchronized (this){
            Iterator<Map.Entry<String, TSNode>> iterator = mID2Children.entrySet().iterator();
            // Removing through the iterator lets the map change while it is walked; children that
            // are not PUGroup stay.
            while(iterator.hasNext()){
                TSNode node = iterator.next().getValue();
                if(node instanceof PUGroup) {
                    iterator.remove();
                }
            }
        }
        return MCHelper.queryPUGroupNode(mc, this, 0, Integer.MAX_VALUE);
    }

    //查询分组分支资源
    public int queryPUGroupRes(MC mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        //clear old
        synchronized (this){
            Iterator<Map.Entry<String, TSNode>> iterator = mID2Children.entrySet().iterator();
            while(iterator.hasNext()){
                TSNode node = iterator.next().getValue();
                // Only InputVideo children are dropped, so branch nodes loaded by queryPUGroupNode
                // survive.
                if(node instanceof InputVideo) {
                    iterator.remove();
                }
            }
        }
        return MCHelper.queryPUGroupResource(mc, this, 0, Integer.MAX_VALUE);
    }
}
