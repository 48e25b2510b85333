package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A node of the resource tree. Children are kept in insertion order under their id().
 */
public abstract class TSNode implements Parcelable {
	protected String mName, mDesc;
	protected TSNode mParent;
	protected final Map<String, TSNode> mID2Children = new LinkedHashMap<>();

	public TSNode() {
	}

	/**
	 * Reads what writeToParcel writes: name, then description. Parent and children do not travel.
	 */
	protected TSNode(Parcel in) {
		mName = in.readString();
		mDesc = in.readString();
	}

	public abstract String id();

	/**
	 * The node with this id among the children, then among their descendants; null if none.
	 */
	public TSNode findById(String id) {
		synchronized (this) {
			TSNode node = mID2Children.get(id);
			for (TSNode child : mID2Children.values()) {
				if (node != null)
					break;
				node = child.findById(id);
			}
			return node;
		}
	}

	public Set<Map.Entry<String, TSNode>> getChildrenSet() {
		return mID2Children.entrySet();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mDesc);
	}

	@Override
	public String toString() {
		return mName;
	}
}
