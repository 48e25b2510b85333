/*
 * Holds a domain's name, description and roads, and format copies them onto a DomainNode, adding
 * one child DomainNode per road.
 */
package com.melraro.client;

import java.util.ArrayList;
import java.util.Map;

/**
 * 域路径集合
 */
public class DomainRoadSets {
    public String mName;//域名
    public String mDesc;//域描述

    public ArrayList<String> mDomainRoads = new ArrayList<String>();//域路径集合

    public final void format(DomainNode unit){
        unit.mName = mName;
        unit.mDesc = mDesc;
        Map<String, TSNode> id2Nodes = unit.mID2Children;
        synchronized (unit){
            // Children are keyed by road, so a repeated road leaves one child, and existing
            // children are not cleared first.
            for(String road:mDomainRoads){
                DomainNode node = new DomainNode(road);
                id2Nodes.put(node.id(), node);
            }
        }
    }
}
