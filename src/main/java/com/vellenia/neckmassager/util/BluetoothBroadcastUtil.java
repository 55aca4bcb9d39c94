package com.vellenia.neckmassager.util;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.vellenia.blelibrary.BleManager;
import com.vellenia.blelibrary.DeviceConnectedBus;

/**
 * Listens for Bluetooth being switched off: then every connection is closed and the devices are
 * forgotten, so that the next product tap scans anew.
 */
public class BluetoothBroadcastUtil {
    private Context context;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                BleManager.getInstance(context).closeAll();
                DeviceConnectedBus.getInstance(context).removeAllDevice();
            }
        }
    };

    public BluetoothBroadcastUtil(Context context) {
        this.context = context;
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void unregisterReceiver() {
        context.unregisterReceiver(receiver);
    }
}
