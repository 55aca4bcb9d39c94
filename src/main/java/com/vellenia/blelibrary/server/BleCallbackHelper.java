package com.vellenia.blelibrary.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * BleManager's events, all on the main thread. Each does nothing until overridden.
 */
public class BleCallbackHelper {
    public void scanDeviceCallBack(BluetoothDevice device) {
    }

    public void connectedSuccessCallBack(BluetoothGatt gatt) {
    }

    public void nofifyValueCallBack(String uuid, BluetoothGatt gatt, byte[] value) {
    }

    public void disConnectedCallBack(BluetoothGatt gatt) {
    }

    public void onError(BluetoothGatt gatt) {
    }
}
