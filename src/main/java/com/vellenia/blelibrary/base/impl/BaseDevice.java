/*
 * Base for one device's protocol: subclasses name the service, write and notify characteristic
 * UUIDs and parse notifications in analysisData. Notification switches and command writes all go
 * through write, which queues a Runnable for each operation. The first queued operation runs at
 * once; each later one runs when BleManager calls onWriteComplete or onDescriptorWrite for the one
 * that is outstanding. sendCommand can arm a parser and receiver pair, which onNotify uses for the
 * first matching reply and then clears. Every notification also reaches analysisData.
 */
package com.vellenia.blelibrary.base.impl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.blelibrary.base.interfaces.NotificationFilsh;
import com.vellenia.blelibrary.utils.StringHexUtils;

import java.util.LinkedList;
import java.util.UUID;

/**
 * One connected device: its service, write and notify characteristics. GATT takes one write at a
 * time, so writes asked for while another is outstanding wait for its completion.
 */
public abstract class BaseDevice {
    /**
     * Writing the enable or disable value to this descriptor switches the characteristic's
     * notifications on the remote device.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected Context context;
    protected BluetoothGatt gatt;
    private NotificationFilsh notificationFilsh;
    /**
     * Operations waiting for the outstanding write to complete, in the order they were asked for.
     */
    private final LinkedList<Runnable> writes = new LinkedList<>();
    /**
     * True from the start of an operation until its completion finds the queue empty.
     */
    private boolean writing = false;
    /**
     * Set together in sendCommand and cleared together in onNotify.
     */
    private AnalyticDataInterface.ReturnDataInterface returnData;
    private AnalyticDataInterface analytic;

    public BaseDevice(Context context, BluetoothGatt gatt) {
        this.context = context;
        this.gatt = gatt;
    }

    public abstract String getNotifyUUID();

    public abstract String getServiceUUID();

    public abstract String getWriteUUID();

    public abstract void analysisData(String uuid, byte[] data);

    public String getAddress() {
        return gatt.getDevice().getAddress();
    }

    public void setNotificationFilsh(NotificationFilsh notificationFilsh) {
        this.notificationFilsh = notificationFilsh;
    }

    /**
     * Switches the notify characteristic's notifications; the NotificationFilsh is told once its
     * descriptor write has completed.
     */
    public void setNotification(final boolean enable) {
        final BluetoothGattCharacteristic characteristic = getCharacteristic(getNotifyUUID());
        // Null when the service or characteristic is not found, for example before discovery; then
        // nothing is queued and the NotificationFilsh is never told.
        if (characteristic == null) {
            return;
        }
        write(new Runnable() {
            @Override
            public void run() {
                gatt.setCharacteristicNotification(characteristic, enable);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                // A false return means the write was not started and no completion callback will
                // follow, so the queue is advanced here to keep it from stalling.
                if (!gatt.writeDescriptor(descriptor)) {
                    onWriteComplete();
                }
            }
        });
    }

    /**
     * Writes hex's bytes to the write characteristic. With a ReturnDataInterface, the next reply
     * that the parser accepts goes through it.
     */
    public void sendCommand(String hex, AnalyticDataInterface.ReturnDataInterface returnDataInterface,
                            AnalyticDataInterface analyticDataInterface) {
        final BluetoothGattCharacteristic characteristic = getCharacteristic(getWriteUUID());
        if (characteristic == null) {
            return;
        }
        // A new pair replaces one still waiting for its reply; passing a null for either argument
        // leaves an armed pair in place.
        if (returnDataInterface != null && analyticDataInterface != null) {
            returnData = returnDataInterface;
            analytic = analyticDataInterface;
        }
        // Parsed when the command is asked for; an odd-length string loses its last character, for
        // example "0251D" gives two bytes.
        final byte[] bytes = StringHexUtils.hexStr2Bytes(hex);
        write(new Runnable() {
            @Override
            public void run() {
                characteristic.setValue(bytes);
                if (!gatt.writeCharacteristic(characteristic)) {
                    onWriteComplete();
                }
            }
        });
    }

    /**
     * Called by BleManager when a descriptor write has completed.
     */
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        if (notificationFilsh != null) {
            // The listener gets the UUID string of the descriptor's characteristic before the next
            // queued operation starts.
            notificationFilsh.notificationFilsh(descriptor.getCharacteristic().getUuid().toString());
        }
        onWriteComplete();
    }

    /**
     * Called by BleManager when the outstanding write has completed: starts the next one.
     */
    public void onWriteComplete() {
        Runnable next = writes.poll();
        // writing is set before the next operation runs, so an operation that fails at once and
        // calls back in here sees the right state; an empty queue leaves writing false.
        writing = next != null;
        if (next != null) {
            next.run();
        }
    }

    /**
     * Called by BleManager for each notification.
     */
    public void onNotify(String uuid, byte[] data) {
        // The UUID is compared ignoring case, but the prefix test runs on upper-case hex from
        // Bytes2HexString, so getTopString must be upper case to match, for example "0251C8".
        if (analytic != null && analytic.notifiUuId().equalsIgnoreCase(uuid)) {
            String hex = StringHexUtils.Bytes2HexString(data);
            if (hex.startsWith(analytic.getTopString())) {
                // The receiver is taken and both fields are cleared before delivery, so a receiver
                // that arms a new pair through sendCommand does not have it wiped.
                AnalyticDataInterface.ReturnDataInterface receiver = returnData;
                Object parsed = analytic.analyticData(hex);
                returnData = null;
                analytic = null;
                receiver.returnData(parsed);
            }
        }
        // Runs for every notification, including one just delivered to a receiver.
        analysisData(uuid, data);
    }

    private void write(Runnable operation) {
        writes.add(operation);
        // When idle, onWriteComplete takes this operation straight off the queue and runs it;
        // otherwise it waits. For example, two quick sendCommand calls send one frame now and the
        // second after the first write completes.
        if (!writing) {
            onWriteComplete();
        }
    }

    private BluetoothGattCharacteristic getCharacteristic(String uuid) {
        // Looked up on every call; UUID.fromString throws if a subclass returns a malformed
        // string.
        BluetoothGattService service = gatt.getService(UUID.fromString(getServiceUUID()));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }
}
