/*
 * Saves and reads a single string flag under the key "lose" in the private "bridgeConfig"
 * preferences. BleConnectUtil reads it on disconnect and skips the alert sound when it equals
 * "00".
 */
package com.vellenia.neckmassager.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * sharePreferences本地化配置信息存取.
 */
public class SharedPreferencesHelper {

    private static final String BRIDGECONFIG = "bridgeConfig";
    private static final String TAG = "SharedPreferencesHelper";

    /**
     * 此处存储是否断开时需要提示
     */
    public static void saveLoseFlag(Context context, String flag) {
        SharedPreferences spref = context.getSharedPreferences(BRIDGECONFIG,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor sp = spref.edit();
        sp.putString("lose", flag);
        // commit writes synchronously, so the flag is stored before this method returns.
        sp.commit();
        sp.clear();
    }

    public static String getLoseFlag(Context context) {
        SharedPreferences spref = context.getSharedPreferences(BRIDGECONFIG,
                Context.MODE_PRIVATE);
        // Returns an empty string when nothing has been saved yet.
        return spref.getString("lose", "");
    }
}
