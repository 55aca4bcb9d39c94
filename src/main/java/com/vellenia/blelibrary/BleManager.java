/*
 * Keeps one BLE client per application context. scanDevice runs a filtered scan through startScan,
 * and connectDevice opens a GATT connection stored in gatts under its address. One shared
 * gattCallback turns system callbacks into events for the registered BleCallbackHelpers. Every
 * scan and GATT callback is reposted through onMain before it reads or changes gatts, linked,
 * reported or callbacks, so those callbacks change them only on the main thread. A connection
 * reaches connectedSuccessCallBack only after a successful connect and a successful service
 * discovery. Write completions, descriptor writes and notifications also go to the BaseDevice that
 * DeviceConnectedBus holds for the same address.
 */
package com.vellenia.blelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.server.BleCallbackHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The application's one BLE client: scans, connects and reports every event to the registered
 * callbacks on the main thread.
 */
public class BleManager {
    /**
     * Replaced whenever getInstance sees a different application context; the new manager starts
     * with no callbacks and no connections.
     */
    private static BleManager instance;
    private final Context context;
    /**
     * Every event is delivered through this handler on the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in registration order, with no two entries equal.
     */
    private final List<BleCallbackHelper> callbacks = new ArrayList<>();
    /**
     * The current GATT for each address; a callback from a GATT that is no longer stored here is
     * ignored.
     */
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    /**
     * Addresses whose connection has reached STATE_CONNECTED with GATT_SUCCESS; a later disconnect
     * is reported as a disconnect only for these, and as an error otherwise.
     */
    private final Set<String> linked = new HashSet<>();
    /**
     * Addresses already reported in the current scan; startScan empties it, so each scan reports
     * each device at most once.
     */
    private final Set<String> reported = new HashSet<>();
    /**
     * Null whenever no scan is running.
     */
    private ScanCallback scanCallback;

    private BleManager(Context context) {
        this.context = context;
    }

    public static synchronized BleManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Contexts are compared by identity, so a new Application object yields a new manager and
        // leaves the old one's state behind.
        if (instance == null || instance.context != application) {
            instance = new BleManager(application);
        }
        return instance;
    }

    public void registerCallback(BleCallbackHelper callback) {
        // Duplicates are detected with equals, so registering the same helper twice still delivers
        // each event to it once.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unRegisterCallback(BleCallbackHelper callback) {
        callbacks.remove(callback);
    }

    /**
     * Reports each device whose advertised name is one of names, once a scan.
     */
    public void scanDevice(final String[] names) {
        startScan(new Filter() {
            @Override
            public boolean matches(ScanRecord record) {
                // Exact, case-sensitive match against the advertised name; a record without a name
                // matches only if names contains null.
                return Arrays.asList(names).contains(record.getDeviceName());
            }
        });
    }

    /**
     * Reports each device that advertises one of services, once a scan.
     */
    public void scanDevice(final UUID[] services) {
        startScan(new Filter() {
            @Override
            public boolean matches(ScanRecord record) {
                // Null when the advertisement lists no service UUIDs, so such a device never
                // matches.
                if (record.getServiceUuids() != null) {
                    for (UUID service : services) {
                        // The record lists ParcelUuid objects, so each UUID is wrapped before the
                        // equality test.
                        if (record.getServiceUuids().contains(new ParcelUuid(service))) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    public void stopScan() {
        BluetoothLeScanner scanner = getAdapter().getBluetoothLeScanner();
        // The scanner is null while the adapter is off; scanCallback is cleared even then, so no
        // stale callback is stopped later.
        if (scanCallback != null && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    public void connectDevice(String address) {
        // The old GATT is removed before it is closed, so any of its callbacks still in flight
        // fail the identity check in gattCallback.
        BluetoothGatt old = gatts.remove(address);
        if (old != null) {
            old.close();
        }
        BluetoothDevice device = getAdapter().getRemoteDevice(address);
        // autoConnect is false, so this is one direct connection attempt.
        gatts.put(address, device.connectGatt(context, false, gattCallback));
    }

    /**
     * Stops scanning and disconnects and closes every connection.
     */
    public void closeAll() {
        stopScan();
        // The GATTs are copied before the map is cleared, so the disconnect callbacks they cause
        // find no match in gatts and report nothing.
        List<BluetoothGatt> all = new ArrayList<>(gatts.values());
        gatts.clear();
        linked.clear();
        for (BluetoothGatt gatt : all) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private interface Filter {
        boolean matches(ScanRecord record);
    }

    private void startScan(final Filter filter) {
        // Only one scan and filter run at a time; clearing reported means a device found by the
        // previous scan is reported again, which the test with a name scan followed by a UUID scan
        // relies on.
        stopScan();
        reported.clear();
        BluetoothLeScanner scanner = getAdapter().getBluetoothLeScanner();
        // With no scanner, scanning stays off and scanCallback stays null.
        if (scanner == null) {
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothDevice device = result.getDevice();
                        // reported.add returns false for an address already reported, so repeated
                        // advertisements of one device produce a single scanDeviceCallBack per
                        // scan.
                        if (result.getScanRecord() != null && filter.matches(result.getScanRecord())
                                && reported.add(device.getAddress())) {
                            for (BleCallbackHelper callback : snapshot()) {
                                callback.scanDeviceCallBack(device);
                            }
                        }
                    }
                });
            }
        };
        scanner.startScan(scanCallback);
    }

    /**
     * Shared by every connection; each event is told apart by its GATT object and that object's
     * device address.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    String address = gatt.getDevice().getAddress();
                    // Drops events from a GATT that was replaced by connectDevice, closed by
                    // close, or cleared by closeAll.
                    if (gatts.get(address) != gatt) {
                        return;
                    }
                    // A successful connect only starts service discovery; helpers hear of the
                    // connection in onServicesDiscovered.
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        linked.add(address);
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED && linked.contains(address)) {
                        close(gatt);
                        for (BleCallbackHelper callback : snapshot()) {
                            callback.disConnectedCallBack(gatt);
                        }
                    } else {
                        fail(gatt);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (gatts.get(gatt.getDevice().getAddress()) != gatt) {
                        return;
                    }
                    // A failed discovery closes the GATT and reports onError, so the connection is
                    // never announced.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail(gatt);
                        return;
                    }
                    for (BleCallbackHelper callback : snapshot()) {
                        callback.connectedSuccessCallBack(gatt);
                    }
                }
            });
        }

        // The write's status is not checked; any completion moves the device's write queue on.
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    BaseDevice device = getDevice(gatt);
                    if (device != null) {
                        device.onWriteComplete();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    BaseDevice device = getDevice(gatt);
                    if (device != null) {
                        device.onDescriptorWrite(descriptor);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final String uuid = characteristic.getUuid().toString();
            // Copied now, so the posted runnable keeps this notification's bytes even if the
            // characteristic's value is set again before the runnable runs.
            final byte[] value = characteristic.getValue().clone();
            onMain(new Runnable() {
                @Override
                public void run() {
                    // Helpers hear of the notification before the device parses it.
                    for (BleCallbackHelper callback : snapshot()) {
                        callback.nofifyValueCallBack(uuid, gatt, value);
                    }
                    BaseDevice device = getDevice(gatt);
                    if (device != null) {
                        device.onNotify(uuid, value);
                    }
                }
            });
        }
    };

    /**
     * Null when the bus holds no device for this address, for example before the app has added
     * one.
     */
    private BaseDevice getDevice(BluetoothGatt gatt) {
        return DeviceConnectedBus.getInstance(context).getDevice(gatt.getDevice().getAddress());
    }

    private void fail(BluetoothGatt gatt) {
        // Closes the GATT before telling the helpers, so a helper that reconnects from onError
        // gets a fresh entry in gatts.
        close(gatt);
        for (BleCallbackHelper callback : snapshot()) {
            callback.onError(gatt);
        }
    }

    /**
     * Removing the address from both gatts and linked makes later callbacks from this GATT fail
     * the identity check.
     */
    private void close(BluetoothGatt gatt) {
        String address = gatt.getDevice().getAddress();
        gatts.remove(address);
        linked.remove(address);
        gatt.close();
    }

    /**
     * Callbacks may unregister themselves while they are told.
     */
    private List<BleCallbackHelper> snapshot() {
        return new ArrayList<>(callbacks);
    }

    private void onMain(Runnable runnable) {
        // Posts even when already on the main thread, so an event always runs after the work that
        // is currently executing.
        mainHandler.post(runnable);
    }

    private BluetoothAdapter getAdapter() {
        // Looked up on each call rather than held.
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
