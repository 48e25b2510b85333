package com.taobao.weex;

import android.content.Context;

/**
 * Stand-in for the weex page instance that the host hands to a module: it carries the page's
 * context.
 */
public class WXSDKInstance {
	private final Context mContext;

	public WXSDKInstance(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}
}
