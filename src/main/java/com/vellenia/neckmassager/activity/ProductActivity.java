/*
 * Lets the user pick one of four products, then reaches a connected massager before opening
 * MainActivity with the chosen index. If GetSingleDevice already has a device the pick opens
 * MainActivity at once; otherwise it starts a scan through BleConnectUtil, shows a waiting dialog
 * and arms a 20 second timeout. BleConnectUtil reports back through the listener methods at the
 * end: a scan hit marks that a device was seen, a connection opens MainActivity, and a disconnect
 * or error closes the dialog. Dismissing the dialog by any path cancels the timeout and stops the
 * scan.
 */
package com.vellenia.neckmassager.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vellenia.neckmassager.R;
import com.vellenia.neckmassager.ble.BleConnectUtil;
import com.vellenia.neckmassager.ble.MainDevice;
import com.vellenia.neckmassager.util.BluetoothBroadcastUtil;
import com.vellenia.neckmassager.util.GetSingleDevice;
import com.vellenia.neckmassager.view.MyClickSpan;

public class ProductActivity extends AppCompatActivity implements View.OnClickListener,
        BleConnectUtil.OnBluetoothStateListener {
    private TextView neckMessager, eyesMessager, kneeMessager, loinMessager, userAgreement;
    private CheckBox userAgreementBt;
    /**
     * Product chosen by the last click, 0 to 3; read again when the connection callback opens
     * MainActivity.
     */
    private int index;
    private BleConnectUtil bleConnectUtil;

    private BluetoothAdapter mBluetooth;
    private final int REQUEST_OPEN_BLUETOOTH = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        userAgreement = findViewById(R.id.userAgreement);
        initSpanPolicy("《隐私政策》和《用户协议》", userAgreement);
        initViews();
        setViewOnClick();

        bleConnectUtil = new BleConnectUtil(this, "HF524001");                                                                                                                                                       //蓝牙
        bleConnectUtil.setOnBluetoothStateListener(this);
        initDialog();
        mBluetooth = BluetoothAdapter.getDefaultAdapter();
        broadcastUtil = new BluetoothBroadcastUtil(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        //判断蓝牙是否开启
        if (!mBluetooth.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_OPEN_BLUETOOTH);
        }

    }

    private void initSpanPolicy(String s, TextView userAgreement) {
        SpannableString ss = new SpannableString(s);
        int color1 = Color.parseColor("#3588A6");
        // Each link opens AgreementActivity with "1" or "2" as position and ticks the agreement
        // box, so opening either text counts as agreeing.
        MyClickSpan clickSpan = new MyClickSpan(this, color1, false) {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                startActivity(new Intent(ProductActivity.this, AgreementActivity.class).putExtra("position", "1"));
                userAgreementBt.setChecked(true);
            }
        };
        // Covers characters 1 to 4, the title inside the first pair of brackets; the second span
        // starts at 8 and stops before the last character, covering the title inside the second
        // pair, so changing the text means moving these offsets.
        ss.setSpan(clickSpan, 1, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        clickSpan = new MyClickSpan(this, color1, false) {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                startActivity(new Intent(ProductActivity.this, AgreementActivity.class).putExtra("position", "2"));
                userAgreementBt.setChecked(true);
            }
        };
        ss.setSpan(clickSpan, 8, s.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what makes the spans respond to taps; the transparent highlight
        // hides the tap flash.
        userAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        userAgreement.setHighlightColor(Color.TRANSPARENT);
        userAgreement.setText(ss);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        switch (requestCode) {

            case REQUEST_OPEN_BLUETOOTH:
                Log.i("re", "---------------------------" + resultCode);
                // Declining to turn on Bluetooth closes this screen.
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, getResources().getText(R.string.open_bluetooth), Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
    }

    private final int NO_DEVICE = 1;
    /**
     * Set by isScanning when the scan reports a device; the timeout only gives up while this is
     * still false.
     */
    private boolean hasDevice = false;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // When a device was seen in time nothing happens here, and the dialog waits for a
            // connect, disconnect or error callback to close it.
            if (msg.what == NO_DEVICE) {
                if (!hasDevice) {
                    bleConnectUtil.stopScan();
                    if (dialog.isShowing())
                        dialog.dismiss();
                    Toast.makeText(ProductActivity.this, getString(R.string.no_device), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    private Dialog dialog;

    private void initDialog() {
        dialog = new Dialog(ProductActivity.this);
        LinearLayout view = new LinearLayout(this);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setOrientation(LinearLayout.VERTICAL);
        ProgressBar progressBar = new ProgressBar(this);
        view.addView(progressBar);
        TextView textView = new TextView(this);
        textView.setText(getString(R.string.please_wait));
        textView.setTextColor(Color.WHITE);
        view.addView(textView);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(null);
        }
        // Every dismiss, whether from the timeout, a connection result or the back key, ends up
        // here, so the scan does not outlive the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeMessages(NO_DEVICE);
                bleConnectUtil.stopScan();
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        // onStop drops the scan timeout, so a scan still waiting behind the dialog gets it again.
        if (dialog.isShowing())
            handler.sendEmptyMessageDelayed(NO_DEVICE, 20000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the pending timeout while hidden; onStart arms a fresh 20 seconds if the dialog is
        // still up.
        handler.removeCallbacksAndMessages(null);
    }

    private BluetoothBroadcastUtil broadcastUtil;

    @Override
    protected void onDestroy() {
        broadcastUtil.unregisterReceiver();
        bleConnectUtil.unRegisterCallback();
        super.onDestroy();
    }

    private long firstTime = 0;

    /**
     * Back needs two presses within 1.5 seconds: the first only shows a tip and records the time,
     * the second closes the screen. Every key-up returns true, so none is passed on.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            long secondTime = System.currentTimeMillis();
            if (secondTime - firstTime > 1500) {
                Toast.makeText(this, getString(R.string.main_exist_tip), Toast.LENGTH_SHORT).show();
                firstTime = secondTime;
                return true;
            } else {
                finish();
            }
        }
        return true;
    }

    private void setViewOnClick() {
        neckMessager.setOnClickListener(this);
        eyesMessager.setOnClickListener(this);
        kneeMessager.setOnClickListener(this);
        loinMessager.setOnClickListener(this);
    }

    private void initViews() {
        userAgreementBt = findViewById(R.id.userAgreementBt);
        neckMessager = findViewById(R.id.neck_messager);
        eyesMessager = findViewById(R.id.eyes_messager);
        kneeMessager = findViewById(R.id.knee_messager);
        loinMessager = findViewById(R.id.loin_messager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.neck_messager:
                index = 0;
                break;
            case R.id.eyes_messager:

                index = 1;

                break;
            case R.id.knee_messager:
                index = 2;

                break;
            case R.id.loin_messager:

                index = 3;
                break;
        }
        MainDevice mainDevice = GetSingleDevice.hasDeviceConnection(this);
        if (mainDevice == null) {
            // Each scan waits for a hit of its own.
            hasDevice = false;
            bleConnectUtil.startScanByName();
            dialog.show();
            // Clearing first means a repeated pick restarts the full 20 seconds instead of an
            // older timeout firing early.
            handler.removeMessages(NO_DEVICE);
            handler.sendEmptyMessageDelayed(NO_DEVICE, 20000);
        } else {
            Intent intent = new Intent(ProductActivity.this, MainActivity.class);
            intent.putExtra("index", index);
            startActivity(intent);
        }

    }


    @Override
    public void isScanning(BluetoothDevice device) {
        hasDevice = true;
    }

    @Override
    public void connectSuccessful() {
        if (dialog.isShowing())
            dialog.dismiss();
        // MainActivity opens 200 ms after the dialog is dismissed, with the index of the last
        // pick.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ProductActivity.this, MainActivity.class);
                intent.putExtra("index", index);
                startActivity(intent);
            }
        }, 200);


    }

    @Override
    public void disconnected() {
        if (dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public void connectError() {
        if (dialog.isShowing())
            dialog.dismiss();
    }


}
