/*
 * Exposes the RFID reader to uni-app JavaScript as module methods, each delegating to the
 * UHFRUntil singleton through getInstance(). The scan methods turn the listener's count and EPC
 * set into a JSON object with fields num and datas and invoke the JS callback once. getSyncRFID
 * instead returns the EPC directly, and setPower passes the reader's success flag back.
 */
package com.ixdarix.etuoke.uniplugin_uhf6;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.util.Set;

public class Uhf6UnitModule extends UniModule {


    /**
     * uiThread = true runs this on the UI thread, where UHFRUntil.getSyncRFID() sleeps 300 ms
     * before returning.
     */
    @UniJSMethod(uiThread = true)
    public String getSyncRFID() {
        Log.i("Uhf6UnitModule", "测试");
        String rfid = UHFRUntil.getInstance().getSyncRFID();
        Log.i("Uhf6UnitModule", "测试：" + rfid);
        UniLogUtils.i("测试：" + rfid);
        return rfid;
    }

    @UniJSMethod(uiThread = false)
    public String helloWorld() {
        String hello = "helloword";
        Log.i("Uhf6UnitModule", hello);
        UniLogUtils.i("测试：helloworld");
        return hello;
    }

    /**
     * 异步扫描，通过回调返回数量和标签数组
     */
    @UniJSMethod(uiThread = false)
    public void asyncCount(final UniJSCallback callback) {
        Log.e("testAsyncFunc", "testAsyncCount--");
        // A null callback skips the scan entirely, so the reader is never started.
        if (callback != null) {
            // 500 ms makes each of the three reads collect half a second after the one before.
            UHFRUntil.getInstance().count(new UHFRUntilListenner() {
                @Override
                public void callBackResult(int num, Set<String> datas) {
                    JSONObject data = new JSONObject();
                    UniLogUtils.i("测试：testAsyncFunc" + datas.toString());
                    Log.i("Uhf6UnitModule", "testAsyncFunc" + datas.toString());
                    data.put("num", num);
                    // num always equals the length of datas because both come from the same set.
                    data.put("datas", datas.toArray());
                    callback.invoke(data);
                }
            }, 500);
        }
    }

    /**
     * 异步扫描，通过回调返回数量和标签数组
     */
    @UniJSMethod(uiThread = false)
    public void asyncRfids(final UniJSCallback callback) {
        Log.e("testAsyncFunc", "testAsyncRfids--");
        if (callback != null) {
            UHFRUntil.getInstance().getRFIDs(new UHFRUntilListenner() {
                @Override
                public void callBackResult(int num, Set<String> datas) {
                    JSONObject data = new JSONObject();
                    UniLogUtils.i("测试：getRFIDs" + datas.toString());
                    Log.i("Uhf6UnitModule", "getRFIDs" + datas.toString());
                    data.put("num", num);
                    data.put("datas", datas.toArray());
                    callback.invoke(data);
                }
            });
        }
    }

    /**
     * Returns the boxed result of UHFRUntil.setPower, true only when the reader reports success.
     */
    @UniJSMethod(uiThread = false)
    public Boolean setPower(int readPower, int writePower) {
        return UHFRUntil.getInstance().setPower(readPower, writePower);
    }

    /**
     * getInstance() reopens the manager first if it is null, so a second close opens the reader
     * and closes it again instead of failing.
     */
    @UniJSMethod(uiThread = false)
    public void close(){
        // The singleton keeps a null manager afterwards, until the next call opens the reader again.
        UHFRUntil.getInstance().close();
    }

}
