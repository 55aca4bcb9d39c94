package com.vellenia.neckmassager.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.neckmassager.Phone;
import com.vellenia.neckmassager.R;
import com.vellenia.neckmassager.activity.ProductActivity;
import com.vellenia.neckmassager.stubs.Massager;
import com.vellenia.neckmassager.util.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleConnectUtilTest {
    private final List<MediaPlayer> players = new ArrayList<>();
    private Massager massager;

    @Before
    public void setUp() {
        // Every media source reports a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Phone.bluetoothOn();
        massager = new Massager(Phone.ADDRESS);
    }

    @Test
    public void aNewDeviceGetsNotificationsThenConnectCmdAndADropSoundsTheAlarm() {
        ProductActivity product = Phone.productScreen();
        Phone.tap(product, R.id.neck_messager);
        assertTrue(ShadowToast.showedToast(product.getString(R.string.connect_tip)));
        // The first frame the massager receives is 02 51 D1 with no payload and check code 80, the
        // XOR of 51, D1 and 00.
        assertEquals("0251D10080", massager.received.get(0));

        massager.drop();
        Phone.wait(10);
        assertNull(DeviceConnectedBus.getInstance(product).getDevice());
        assertTrue(ShadowToast.showedToast(product.getString(R.string.disconnect_tip)));
        // The first player created must be playing after the drop, which is the alarm the test
        // name refers to.
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void theAntiLoseFlagOffKeepsTheDropSilent() {
        // Saving "00" as the lose flag keeps the drop silent: no player is even created.
        SharedPreferencesHelper.saveLoseFlag(RuntimeEnvironment.getApplication(), "00");
        Phone.tap(Phone.productScreen(), R.id.neck_messager);
        massager.drop();
        Phone.wait(10);
        assertTrue(players.isEmpty());
    }

    @Test
    public void aConnectErrorEmptiesTheBusAndClosesTheDialog() {
        ProductActivity product = Phone.productScreen();
        Phone.wait(10);
        product.findViewById(R.id.neck_messager).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        // Only one queued main-looper task is run, rather than a timed wait, before the GATT is
        // fetched. Status 133 with STATE_DISCONNECTED is then fed to its callback.
        shadowOf(Looper.getMainLooper()).runOneTask();
        BluetoothGatt gatt = Phone.gatt();
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        // After the 300 ms wait, no MainActivity may have started from the failed connect.
        Phone.wait(300);
        assertFalse(wait.isShowing());
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(DeviceConnectedBus.getInstance(product).getDevice());
        assertNull(shadowOf(product).getNextStartedActivity());
    }

    @Test
    public void scanByServiceConnectsAndCloseBluetoothEndsTheLink() {
        Context context = RuntimeEnvironment.getApplication();
        BleConnectUtil util = new BleConnectUtil(context, Massager.NAME);
        // 0xAE00 is the service the massager advertises, so this scan finds and connects it
        // without the product screen.
        util.startScanByUUID(new UUID[]{UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb")});
        Phone.wait(10);
        assertNotNull(DeviceConnectedBus.getInstance(context).getDevice(Phone.ADDRESS));
        // Closing and removing are separate steps. The GATT is checked closed after
        // closeBluetooth, and the bus is checked empty only after removeAllDevice.
        util.closeBluetooth();
        assertTrue(shadowOf(Phone.gatt()).isClosed());
        util.removeAllDevice();
        assertNull(DeviceConnectedBus.getInstance(context).getDevice());
    }
}
