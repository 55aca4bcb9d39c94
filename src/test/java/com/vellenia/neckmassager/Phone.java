package com.vellenia.neckmassager;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;

import com.vellenia.neckmassager.activity.MainActivity;
import com.vellenia.neckmassager.activity.ProductActivity;
import com.vellenia.neckmassager.stubs.Massager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * What the tests do as the phone and its user: run the clock, switch Bluetooth on, open screens
 * as the app opens them.
 */
public class Phone {
    public static final String ADDRESS = "00:11:22:33:44:55";

    public static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The app's first connection to the massager stand-in at ADDRESS. */
    public static BluetoothGatt gatt() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
    }

    public static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public static ProductActivity productScreen() {
        return Robolectric.setupActivity(ProductActivity.class);
    }

    /** Taps a product and returns the screen that the app then opens, if any. */
    public static Intent tap(ProductActivity product, int productId) {
        product.findViewById(productId).performClick();
        wait(300);
        return shadowOf(product).getNextStartedActivity();
    }

    /** The control screen, opened by a product tap that connects to the massager stand-in. */
    public static ActivityController<MainActivity> controlScreen(int productId) {
        Intent intent = tap(productScreen(), productId);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        wait(10);
        controller.windowFocusChanged(true);
        wait(Massager.LATENCY);
        return controller;
    }
}
