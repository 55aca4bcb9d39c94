package com.vellenia.blelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.vellenia.blelibrary.server.BleCallbackHelper;
import com.vellenia.neckmassager.Phone;
import com.vellenia.neckmassager.R;
import com.vellenia.neckmassager.ble.MainDevice;
import com.vellenia.neckmassager.stubs.Massager;
import com.vellenia.neckmassager.util.GetSingleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Robolectric tests of BleManager's scan reports, BaseDevice's write queue and reply routing, and
 * DeviceConnectedBus's replacement rule. setUp switches Bluetooth on, creates a Massager at
 * Phone.ADDRESS and registers a helper that records each scan report in found. Phone.wait advances
 * the main looper, where BleManager posts every event.
 */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> found = new ArrayList<>();
    private Massager massager;

    @Before
    public void setUp() {
        Phone.bluetoothOn();
        massager = new Massager(Phone.ADDRESS);
        BleManager.getInstance(context).registerCallback(new BleCallbackHelper() {
            @Override
            public void scanDeviceCallBack(BluetoothDevice device) {
                found.add(device.getAddress());
            }
        });
    }

    @Test
    public void scansReportEachMatchingDeviceOncePerScan() {
        BleManager manager = BleManager.getInstance(context);
        // The UUID scan replaces the name scan, so only its filter is live; neither matches, and
        // nothing is reported.
        manager.scanDevice(new String[]{"OTHER"});
        manager.scanDevice(new UUID[]{UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb")});
        Phone.wait(10);
        assertEquals(0, found.size());

        manager.scanDevice(new String[]{Massager.NAME});
        // Both Massager objects share Phone.ADDRESS, so reported allows at most one report of that
        // address in this scan.
        new Massager(Phone.ADDRESS);
        Phone.wait(10);
        assertEquals(1, found.size());
        // A new scan empties reported, so the same address is expected a second time, giving two
        // equal entries.
        manager.scanDevice(new UUID[]{UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb")});
        Phone.wait(10);
        assertEquals(Arrays.asList(Phone.ADDRESS, Phone.ADDRESS), found);
    }

    @Test
    public void aWriteWaitsForTheOutstandingOneAndAReplyReachesItsReceiverOnce() {
        Phone.tap(Phone.productScreen(), R.id.neck_messager);
        MainDevice device = GetSingleDevice.hasDeviceConnection(context);
        massager.received.clear();
        List<Object> replies = new ArrayList<>();
        // testCmd arms a receiver and writes a frame; getDeviceState is then queued behind it, so
        // only one frame has arrived until Massager.LATENCY lets the first write complete.
        device.testCmd(replies::add);
        device.getDeviceState(null);
        assertEquals(1, massager.received.size());
        Phone.wait(Massager.LATENCY);
        assertEquals(2, massager.received.size());
        // After the first matching reply the receiver is cleared, so this later reply does not
        // reach replies again.
        device.getDeviceState(null);
        Phone.wait(Massager.LATENCY);
        assertEquals(1, replies.size());
        assertTrue(((String) replies.get(0)).startsWith("0251C8"));
    }

    @Test
    public void theBusHoldsOneDeviceAnAddress() {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.ADDRESS));
        DeviceConnectedBus bus = DeviceConnectedBus.getInstance(context);
        assertNull(bus.getDevice());
        // Both devices wrap one GATT and so share an address; the second replaces the first in the
        // bus.
        MainDevice first = new MainDevice(context, gatt), second = new MainDevice(context, gatt);
        bus.addDevice(first);
        bus.addDevice(second);
        assertSame(second, bus.getDevice(Phone.ADDRESS));
        assertSame(second, bus.getDevice());
        bus.removeAllDevice();
        assertNull(bus.getDevice());
    }
}
