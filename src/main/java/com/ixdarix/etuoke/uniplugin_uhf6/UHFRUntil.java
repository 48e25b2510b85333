/*
 * Drives a handheld UHF RFID reader through one shared UHFRManager and turns its tag inventories
 * into hex EPC strings. Each scan starts asynchronous reading, waits, pulls
 * tagInventoryRealTime(), stops reading and hands the EPCs back. The results arrive either through
 * a UHFRUntilListenner callback posted on a Handler or, in getSyncRFID, as a return value. close()
 * sets the singleton's manager to null, and getInstance() opens it again.
 */
package com.ixdarix.etuoke.uniplugin_uhf6;

import android.os.Handler;
import android.util.Log;

import cn.pda.serialport.Tools;

import com.handheld.uhfr.UHFRManager;
import com.uhf.api.cls.Reader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UHFRUntil {
    /**
     * Built when the class loads, which runs initManager() through the constructor; the field is
     * never reassigned.
     */
    private static UHFRUntil instance = new UHFRUntil();
    UHFRManager manager;

    public static UHFRUntil getInstance() {
        if (instance.manager == null)
            instance.initManager();
        return instance;
    }

    private UHFRUntil() {
        initManager();
    }

    /**
     * Safe to call again after close(), because close() resets manager to null; getInstance()
     * calls it then.
     */
    public void initManager() {
        if (manager == null) {
            manager = UHFRManager.getInstance();
        } else {
            Log.e("UHFRUntil", "UHFRManager 已经被初始化了！");
        }
    }

    /**
     * The next getInstance() opens the reader again, since every other method dereferences
     * manager.
     */
    public void close() {
        manager.close();
        manager = null;
    }

    public void count(final UHFRUntilListenner listenner, int delay) {
        Log.e("UHFRUntil", "开始计数");
        // A delay of 0 falls back to 1000 ms; with delay 500 the three reads fire at 500, 1000 and
        // 1500 ms.
        int duration = delay == 0 ? 1000 : delay;
        int i = 0;
        // Shared by the three runnables, which all run on the Handler's looper thread; a tag seen
        // in several reads is counted once.
        final Set<String> allDevices = new HashSet<>();
        // Starts reading three times in a row. The runnables fire one window apart, the reader
        // reading until the third, which sees every tag added to allDevices.
        while (i < 3) {
            i++;
            manager.asyncStartReading();
            final int finalTimes = i;
            try {
                // new Handler() binds to the calling thread's Looper; if creating it or posting
                // throws, the catch stops reading.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        List<Reader.TAGINFO> tags = manager.tagInventoryRealTime();
                        // The first two runnables leave the reader running; only the third stops
                        // it.
                        if (finalTimes >= 3)
                            manager.asyncStopReading();
                        if (tags.size() > 0) {
                            Log.i("scan", tags.get(0).toString());
                            for(Reader.TAGINFO tag: tags) {
                                byte[] epcdata = tag.EpcId;
                                String epc = Tools.Bytes2HexString(epcdata, epcdata.length);
                                allDevices.add(epc);
                            }
                        }
                        // only the last of the three reads reports the collected tags
                        if (finalTimes >= 3) {
                            if (listenner != null) {
                                listenner.callBackResult(allDevices.size(), allDevices);
                            }
                        }
                    }
                }, duration * finalTimes);
            } catch (Exception ex) {
                manager.asyncStopReading();
            }
        }
    }

    /**
     * Single-read form of count(): one inventory 500 ms after starting, then stop and report,
     * giving num 0 and an empty set when no tag answered.
     */
    public void getRFIDs(final UHFRUntilListenner listenner) {
        manager.asyncStartReading();
        final Set<String> allDevices = new HashSet<>();
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    List<Reader.TAGINFO> tags = manager.tagInventoryRealTime();
                    manager.asyncStopReading();
                    if (tags.size() > 0) {
                        Log.i("scan", tags.get(0).toString());
                        for(Reader.TAGINFO tag: tags) {
                            byte[] epcdata = tag.EpcId;
                            String epc = Tools.Bytes2HexString(epcdata, epcdata.length);
                            allDevices.add(epc);
                        }
                    }
                    if (listenner != null) {
                        listenner.callBackResult(allDevices.size(), allDevices);
                    }
                }
            }, 500);
        } catch (Exception ex) {
            manager.asyncStopReading();
        }
    }

    /**
     * Blocks the caller for 300 ms, then returns the EPC of the last listed tag, since each pass
     * overwrites epc, or the empty string when no tag is seen or an exception is caught.
     */
    public String getSyncRFID() {
        String epc = "";
        try {
            manager.asyncStartReading();
            Thread.sleep(300);
            List<Reader.TAGINFO> tags = manager.tagInventoryRealTime();
            if (tags.size() > 0) {
                Log.i("getSyncRFID", tags.get(0).toString());
                for(Reader.TAGINFO tag: tags) {
                    byte[] epcdata = tag.EpcId;
                    epc = Tools.Bytes2HexString(epcdata, epcdata.length);
                }
            }
            manager.asyncStopReading();
        } catch (Exception ex) {
            Log.e("getSyncRFID", ex.getMessage());
        }
        return epc;
    }

    public String getPower() {
        // Index 0 is the read power and index 1 the write power; a null array gives the failure
        // text.
        int[] powers = manager.getPower();
        if (powers != null) {
            return "读功率：" + powers[0] + " 写功率：" + powers[1];
        } else {
            return "获取失败";
        }
    }

    /**
     * Any reader error code other than MT_OK_ERR maps to false.
     */
    public Boolean setPower(int readPower, int writePower) {
        Reader.READER_ERR err = manager.setPower(readPower, writePower);
        if (err == Reader.READER_ERR.MT_OK_ERR) {
            return true;
        }
        return false;
    }
}
