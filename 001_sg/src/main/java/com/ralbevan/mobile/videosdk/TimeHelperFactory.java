/*
 * Keeps one shared TimeHelper per tag in a static map and joins the saved statistics of all of
 * them into one string. Lookups and serialization both run under sTimeListLock.
 */
package com.ralbevan.mobile.videosdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Set;

public class TimeHelperFactory {

    private static final Object sTimeListLock = new Object();
    private static final HashMap<String, TimeHelper> sTimeLists = new HashMap<String, TimeHelper>();

    /**
     * Creates the helper on first request; later calls with the same key return that same
     * instance.
     */
    static TimeHelper getTimerByTag(String key) {
        synchronized (sTimeListLock) {
            TimeHelper helper = sTimeLists.get(key);
            if (helper == null) {
                helper = new TimeHelper(key);
                sTimeLists.put(key, helper);
            }
            return helper;
        }
    }

    /**
     * Each helper appends one line; the order follows HashMap iteration and is not defined. Each
     * key is also logged as it is visited.
     */
    public static String getSerializeTimeInfo() {
        StringBuilder sb = new StringBuilder();
        synchronized (sTimeListLock) {
            Set<String> keys = sTimeLists.keySet();
            for (String key : keys) {
                Log.e("AdbServerThread", ":" + key);
                TimeHelper helper = sTimeLists.get(key);
                helper.serialize(sb);
            }
        }
        return sb.toString();
    }
}
