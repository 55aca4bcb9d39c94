/*
 * Returns the device that DeviceConnectedBus currently holds, cast to MainDevice, or null when no
 * device is held.
 */
package com.vellenia.neckmassager.util;

import android.content.Context;

import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.neckmassager.ble.MainDevice;

/**
 * 获取单个连接设备
 */
public class GetSingleDevice {
    private static Context mContext;
    /**
     * 是否有设备在连接
     */
    public static MainDevice hasDeviceConnection(Context context) {
        MainDevice mainDevice;
        BaseDevice baseDevice = DeviceConnectedBus.getInstance(context)
                .getDevice();
        if (baseDevice != null){
            // The cast relies on the bus holding MainDevice instances, as BleConnectUtil adds.
            mainDevice = (MainDevice) baseDevice;
        }else{
            return null;
        }
        return mainDevice;
    }


}
