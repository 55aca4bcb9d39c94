/*
 * Drives one scan, connect and disconnect cycle for the massager through the shared BleManager and
 * reports each stage to an optional OnBluetoothStateListener. A scan by name or by service UUIDs
 * feeds scanDeviceCallBack, which connects to the reported device and stops scanning. A successful
 * connection registers a MainDevice in DeviceConnectedBus and sends its connect command. The
 * connect flag is set once notifications are enabled and decides whether a disconnect shows a
 * toast, while the lose flag from SharedPreferencesHelper decides whether a disconnect plays a
 * sound.
 */
package com.vellenia.neckmassager.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.widget.Toast;

import com.vellenia.blelibrary.BleManager;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.base.interfaces.NotificationFilsh;
import com.vellenia.blelibrary.server.BleCallbackHelper;
import com.vellenia.neckmassager.R;
import com.vellenia.neckmassager.util.SharedPreferencesHelper;

import java.io.IOException;
import java.util.UUID;

public class BleConnectUtil  {
    private Context context;
    private String deviceName;
    private OnBluetoothStateListener listener;
    /**
     * Becomes true only when the device's notification setup finishes and is reset on disconnect,
     * so a link that drops before setup completes shows no disconnect toast.
     */
    private boolean connect = false;

    public BleConnectUtil(Context mContext, String deviceName) {
        this.context = mContext;
        this.deviceName = deviceName;
        // Each instance stays registered with the BleManager singleton until unRegisterCallback is
        // called. bleCallbackHelper is already set here because field initializers run before the
        // constructor body.
        registerCallback();
    }

    private void registerCallback() {
        BleManager.getInstance(context).registerCallback(bleCallbackHelper);
    }

    public void unRegisterCallback() {
        BleManager.getInstance(context).unRegisterCallback(bleCallbackHelper);
    }

    public void closeBluetooth() {
        BleManager.getInstance(context).closeAll();
    }

    public void removeAllDevice() {
        DeviceConnectedBus.getInstance(context).removeAllDevice();
    }

    public void startScanByName() {
        BleManager.getInstance(context).scanDevice(new String[]{deviceName});
    }

    public void stopScan() {
        BleManager.getInstance(context).stopScan();
    }

    public void startScanByUUID(UUID[] services) {
        BleManager.getInstance(context).scanDevice(services);
    }

    private BleCallbackHelper bleCallbackHelper = new BleCallbackHelper() {

        @Override
        public void scanDeviceCallBack(BluetoothDevice bluetoothDevice) {
            if (listener != null) {
                listener.isScanning(bluetoothDevice);
            }
            // The connect starts before the scan stops, so each reported device is connected to at
            // once, with no choice between candidates.
            connectDevice(bluetoothDevice.getAddress());
            stopScan();
        }

        @Override
        public void connectedSuccessCallBack(BluetoothGatt gatt) {
            // Reuses a MainDevice already held in DeviceConnectedBus for this address. Only a
            // newly created one gets notifications turned on and the setup-finished callback.
            MainDevice mainDevice = (MainDevice) DeviceConnectedBus
                    .getInstance(context).getDevice(gatt.getDevice().getAddress());
            if (mainDevice == null) {
                mainDevice = new MainDevice(context, gatt);
                mainDevice.setNotification(true);
                mainDevice.setNotificationFilsh(new NotificationFilsh() {
                    @Override
                    public void notificationFilsh(String uuid) {
                        Toast.makeText(context, context.getString(R.string.connect_tip),
                                Toast.LENGTH_SHORT).show();
                        // Marks the link as fully set up, which later allows the disconnect toast.
                        connect = true;
                    }
                });
            }
            // The device is added whether it was found or new, and the connect command then goes
            // out with no reply handler.
            DeviceConnectedBus.getInstance(context)
                    .addDevice(mainDevice);
            mainDevice.connectCmd(null);
            if (listener != null) {
                listener.connectSuccessful();
            }
        }

        @Override
        public void disConnectedCallBack(BluetoothGatt mGatt) {
            // Clears every tracked device, not only the one on mGatt.
            removeAllDevice();
            if (listener != null) {
                listener.disconnected();
            }
            // The flag is cleared before the toast, so the toast shows at most once per completed
            // setup and a repeated disconnect callback stays silent.
            if (connect) {
                connect = false;
                Toast.makeText(context, context.getString(R.string.disconnect_tip),
                        Toast.LENGTH_SHORT).show();
            }

            // Whether a sound actually plays depends on the saved lose flag, which playFromRawFile
            // checks.
            if (context != null) playFromRawFile(context);
        }

        @Override
        public void onError(BluetoothGatt mGatt) {
            // Errors clear the devices and notify the listener, but they show no toast, play no
            // sound and leave the connect flag unchanged.
            removeAllDevice();
            if (listener != null) {
                listener.connectError();
            }
        }
    };

    public void connectDevice(String address) {
        BleManager.getInstance(context).connectDevice(address);
    }

    public void setOnBluetoothStateListener(OnBluetoothStateListener onBluetoothStateListener) {
        this.listener = onBluetoothStateListener;
    }

    public interface OnBluetoothStateListener {
        void isScanning(BluetoothDevice bluetoothDevice);

        void connectSuccessful();

        void disconnected();

        void connectError();
    }

    /**
     * 播放音频
     */
    private void playFromRawFile(Context context) {
        // A saved value of "00" turns the alert off. Any other value, including the default when
        // nothing was saved, lets it play.
        String loseFlag = SharedPreferencesHelper.getLoseFlag(context);
        if (loseFlag.equalsIgnoreCase("00")) return;
        try {
            MediaPlayer mPlayer = new MediaPlayer();
            // No reference to the player is kept, so it releases itself when the clip ends.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            AssetFileDescriptor file = context.getResources().openRawResourceFd(
                    R.raw.lose2);
            // Errors from the data source or from prepare only close the file and release the
            // player, so a sound that fails never interrupts disconnect handling.
            try {
                mPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // The descriptor is closed as soon as setDataSource returns, because the player no
                // longer needs it.
                file.close();
                if (!mPlayer.isPlaying()) {
                    mPlayer.prepare();
                    mPlayer.start();
                }
            } catch (IOException e) {
                file.close();
                mPlayer.release();
            }
        } catch (Exception e) {
            // Any other failure, such as a missing raw resource, is only logged.
            e.printStackTrace();
        }


    }
}
