package com.vellenia.neckmassager.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.vellenia.blelibrary.utils.StringHexUtils;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the HF524001 neck massager, a device that is not rebuilt here. On Robolectric's
 * Bluetooth shadows it advertises as HF524001 with service 0xAE00, serves write characteristic
 * 0xAE01 and notify characteristic 0xAE02, applies the command frames written to it (02 51,
 * command, length, payload, XOR check code of all but the 02), answers d8 with its state frame
 * after LATENCY, can drop the link and can be switched off. Bluetooth must be on before it is
 * made.
 */
public class Massager {
    public static final String NAME = "HF524001";
    private static final UUID SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** How long an answer takes over the air, in milliseconds. */
    public static final int LATENCY = 50;

    public final String address;
    /** Every frame written to 0xAE01, as upper-case hex. */
    public final List<String> received = new ArrayList<>();
    public int mode = 1, strength = 1, heat = 0, battery = 10, antiLose = 0;
    public int setTime = 900, remaining = 900;
    public boolean working = true;
    private long lastTick = SystemClock.uptimeMillis();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private final ScanResult advertisement;

    public Massager(String address) {
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::serve);
        byte[] record = StringHexUtils.hexStr2Bytes("020106" + "030300AE" + "09"
                + "09" + StringHexUtils.Bytes2HexString(NAME.getBytes()));
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(advertisement);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }
    }

    /** Switched off, it no longer advertises, so later scans don't find it. */
    public void switchOff() throws ReflectiveOperationException {
        // Robolectric's scanner keeps what it reports in a set that it has no remover for.
        Field results = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
        results.setAccessible(true);
        Object scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        ((Set<?>) results.get(scanner)).remove(advertisement);
    }

    /** The link drops, as when the massager goes out of range. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void serve(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                apply(characteristic.getValue());
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    private void apply(byte[] frame) {
        received.add(StringHexUtils.Bytes2HexString(frame));
        if (frame.length < 5 || frame[0] != 0x02 || frame[1] != 0x51
                || checkCode(frame) != (frame[frame.length - 1] & 0xff)) {
            return;
        }
        tick();
        int value = frame.length > 5 ? frame[4] & 0xff : 0;
        switch (frame[2] & 0xff) {
            case 0xd2: mode = value; break;
            case 0xd3: strength = value; break;
            case 0xd4: setTime = remaining = (value << 8) | (frame[5] & 0xff); working = true; break;
            case 0xd5: heat = value; break;
            case 0xd6: working = false; break;
            case 0xd7: antiLose = value; break;
            case 0xd8: reply(String.format("0251C809%02X%02X%02X%02X%02X%04X%04X",
                    mode, strength, heat, battery, antiLose, remaining, setTime)); break;
        }
    }

    /** The remaining time counts down on the clock while the massager works. */
    private void tick() {
        long seconds = (SystemClock.uptimeMillis() - lastTick) / 1000;
        lastTick += seconds * 1000;
        if (working) {
            remaining = (int) Math.max(0, remaining - seconds);
        }
    }

    /** XOR of every byte but the leading 02 and the check code itself. */
    private static int checkCode(byte[] frame) {
        int check = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            check ^= frame[i] & 0xff;
        }
        return check;
    }

    private void reply(String frame) {
        byte[] value = StringHexUtils.hexStr2Bytes(frame + "00");
        value[value.length - 1] = (byte) checkCode(value);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            notify.setValue(value);
            app.onCharacteristicChanged(gatt, notify, value);
        }, LATENCY);
    }
}
