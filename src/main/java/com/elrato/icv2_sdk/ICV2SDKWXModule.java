/*
 * Exposes a Weex JavaScript method, run on the UI thread, that opens PlayerActivity and passes the
 * caller's JSON options along as one string extra.
 */
package com.elrato.icv2_sdk;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;

public class ICV2SDKWXModule extends WXSDKEngine.DestroyableModule {

    @JSMethod(uiThread = true)
    public void startPlay(JSONObject options) {
        Intent intent = new Intent(mWXSDKInstance.getContext(), PlayerActivity.class);
        // The key must match the one PlayerActivity reads.
        intent.putExtra("options", options.toString());
        mWXSDKInstance.getContext().startActivity(intent);
    }

    @Override
    public void destroy() {

    }

}
