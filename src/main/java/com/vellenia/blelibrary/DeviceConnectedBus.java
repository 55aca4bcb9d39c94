/*
 * Holds the connected BaseDevice objects by address, with one instance per application context as
 * in BleManager. BleManager reads devices from it to forward write completions and notifications.
 * The map keeps insertion order, so the no-argument getDevice returns the device at the earliest
 * address still held.
 */
package com.vellenia.blelibrary;

import android.content.Context;

import com.vellenia.blelibrary.base.impl.BaseDevice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The application's connected devices, by address.
 */
public class DeviceConnectedBus {
    private static DeviceConnectedBus instance;
    private final Context context;
    private final Map<String, BaseDevice> devices = new LinkedHashMap<>();

    private DeviceConnectedBus(Context context) {
        this.context = context;
    }

    public static synchronized DeviceConnectedBus getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Contexts are compared by identity; a new application context starts an empty bus.
        if (instance == null || instance.context != application) {
            instance = new DeviceConnectedBus(application);
        }
        return instance;
    }

    /**
     * A device for an address already held replaces the old one.
     */
    public void addDevice(BaseDevice device) {
        devices.put(device.getAddress(), device);
    }

    public BaseDevice getDevice(String address) {
        return devices.get(address);
    }

    /**
     * The connected device, or null.
     */
    public BaseDevice getDevice() {
        // Replacing the device at an address keeps that address's place: after adding A, adding B
        // and adding A again, this returns the new A.
        return devices.isEmpty() ? null : devices.values().iterator().next();
    }

    public void removeAllDevice() {
        devices.clear();
    }
}
