/*
 * Drives the control screen for a connected massager. It reads the product index from the
 * launching intent to pick the picture, name and mode list, then turns seek bar releases, mode
 * picks, the lock button and the power button into MainDevice commands. A Handler loop asks the
 * device for its state once a second, and onUpdateUi parses the hex status strings that come back.
 * Each reply updates the countdown, and the first reply after start or after a disconnect sets
 * every control from the device. A fresh MainDevice is looked up from GetSingleDevice before each
 * command, so a null lookup skips the command, and a disconnect callback from BleManager clears
 * the connected devices and closes the screen.
 */
package com.vellenia.neckmassager.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellenia.blelibrary.BleManager;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.server.BleCallbackHelper;
import com.vellenia.blelibrary.utils.StringHexUtils;
import com.vellenia.neckmassager.R;
import com.vellenia.neckmassager.ble.MainDevice;
import com.vellenia.neckmassager.util.GetSingleDevice;
import com.vellenia.neckmassager.util.SharedPreferencesHelper;
import com.vellenia.neckmassager.view.ModeSelectView;

public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,
        MainDevice.UpdateListener, ModeSelectView.OnModeViewSelectListener {

    private ModeSelectView modeSelectView;
    //模式的四种图片
    int[] resourceId = {R.mipmap.mode1, R.mipmap.mode2, R.mipmap.mode3, R.mipmap.mode4};
    /**
     * Display names in the same order as resourceId, so one index picks both; filled in onCreate
     * because getString needs a context.
     */
    private String[] modeNames;

    private ImageView modeImage; //模式图片
    private TextView timeText;  //时间

    /**
     * Each bar's marker views live in the matching array below, four for strength, three for heat
     * and two for work time, and setSeekBarPoint hides the one under the thumb.
     */
    private SeekBar impulseStrengthSb, hotTimeSb, continueTimeSb;
    private View[] oneSbViews, twoSbViews, threeSbViews; //分割点的view

    private ImageView preventLoseImage;
    private MainDevice mainDevice;

    private View batteryElectric;
    /**
     * Full pixel width of the battery fill, measured in onWindowFocusChanged; it stays 0 until
     * then, so setPowerView draws an empty bar before the window has focus.
     */
    private int batteryWidth;
    private final int GET_STATE = 1;
    private boolean set = false;
    /**
     * True until the first time-status reply has copied the device settings into the controls;
     * reset on disconnect so a reconnect reloads them.
     */
    private boolean isFirst = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        modeNames = new String[]{getString(R.string.neck_messager), getString(R.string.eyes_messager),
                getString(R.string.knee_messager), getString(R.string.loin_messager)};
        initViews();
        setViewListener();
        setCommandListener();


    }

    /**
     * Each GET_STATE message re-fetches the connected device, asks it for its state and re-posts
     * itself a second later, so the loop keeps going even while no device is found and ends only
     * when onDestroy clears the queue.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == GET_STATE) {
                mainDevice = GetSingleDevice.hasDeviceConnection(MainActivity.this);
                if (mainDevice != null) {
                    mainDevice.getDeviceState(null);
                }
                handler.sendEmptyMessageDelayed(GET_STATE, 1000);
            }

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here lets disConnectedCallBack close the screen; the callback is
        // unregistered in onDestroy.
        BleManager.getInstance(getApplicationContext()).registerCallback(bleCallbackHelper);
        mainDevice = GetSingleDevice.hasDeviceConnection(this);
        if (mainDevice != null) {
            mainDevice.setUpdateListener(this);
            // Starts the poll loop only when a device is connected at resume time; a loop left
            // from an earlier resume is dropped, so one poll runs a second.
            handler.removeMessages(GET_STATE);
            handler.sendEmptyMessage(GET_STATE);
        }
    }

    /**
     * Only the disconnect callback adds behaviour; the other overrides pass straight to
     * BleCallbackHelper.
     */
    private BleCallbackHelper bleCallbackHelper = new BleCallbackHelper() {
        @Override
        public void scanDeviceCallBack(BluetoothDevice device) {
            super.scanDeviceCallBack(device);
        }

        @Override
        public void connectedSuccessCallBack(BluetoothGatt bluetoothGatt) {
            super.connectedSuccessCallBack(bluetoothGatt);
        }

        @Override
        public void nofifyValueCallBack(String uuid, BluetoothGatt gatt, byte[] value) {
            super.nofifyValueCallBack(uuid, gatt, value);
        }

        @Override
        public void disConnectedCallBack(BluetoothGatt gatt) {
            super.disConnectedCallBack(gatt);
            // Forgets every connected device so later lookups return null, and sets isFirst so the
            // next status reply reloads the controls.
            DeviceConnectedBus.getInstance(MainActivity.this).removeAllDevice();
            isFirst = true;
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        // Stops the poll loop before teardown so no GET_STATE tick runs against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        BleManager.getInstance(getApplicationContext()).unRegisterCallback(bleCallbackHelper);
        DeviceConnectedBus.getInstance(getApplicationContext()).removeAllDevice();
    }

    /**
     * Makes this activity the device's update listener during onCreate; onResume does the same
     * again for the device current at that point.
     */
    private void setCommandListener() {
        mainDevice = GetSingleDevice.hasDeviceConnection(this);
        if (mainDevice != null) {
            mainDevice.setUpdateListener(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // View sizes are known only after layout, so the battery width and the mode view's size
        // are read when the window gains focus, and re-read each time it does.
        if (hasFocus) {
            batteryWidth = batteryElectric.getWidth();
            modeSelectView.setViewSize(modeImage.getHeight(), modeImage.getWidth());
        }
    }

    private void setViewListener() {
        impulseStrengthSb.setOnSeekBarChangeListener(this);
        hotTimeSb.setOnSeekBarChangeListener(this);
        continueTimeSb.setOnSeekBarChangeListener(this);
        // The lock flag sent and the one saved both come from the button's state before
        // setPresentLose flips it, so the device, the image and the stored flag all move to the
        // same new value.
        preventLoseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainDevice = GetSingleDevice.hasDeviceConnection(MainActivity.this);
                if (mainDevice != null) {
                    mainDevice.setLock(!preventLoseImage.isSelected(), null);
                    setPresentLose(!preventLoseImage.isSelected());
                }
            }
        });

    }

    private void initViews() {
        TextView modeName = findViewById(R.id.mode_name);
        TextView qiya = findViewById(R.id.tv_main_qiya);
        batteryElectric = findViewById(R.id.battery_electric);
        modeImage = findViewById(R.id.mode_image);
        // Comes from ProductActivity and defaults to 0; it indexes resourceId and modeNames, so it
        // must stay within 0 to 3.
        int index = getIntent().getIntExtra("index", 0);
        modeImage.setImageResource(resourceId[index]);
        modeName.setText(modeNames[index]);
        modeSelectView = findViewById(R.id.mode_select_view);
        modeSelectView.setOnModeViewSelectListener(this);

        timeText = findViewById(R.id.time_text);
        impulseStrengthSb = findViewById(R.id.impulse_strength_sb);
        View oneSb1 = findViewById(R.id.one_sb1);
        View oneSb2 = findViewById(R.id.one_sb2);
        View oneSb3 = findViewById(R.id.one_sb3);
        View oneSb4 = findViewById(R.id.one_sb4);

        hotTimeSb = findViewById(R.id.hot_time_sb);
        View twoSb1 = findViewById(R.id.two_sb1);
        View twoSb2 = findViewById(R.id.two_sb2);
        View twoSb3 = findViewById(R.id.two_sb3);

        continueTimeSb = findViewById(R.id.continue_time_sb);
        View threeSb1 = findViewById(R.id.three_sb1);
        View threeSb2 = findViewById(R.id.three_sb2);

        preventLoseImage = findViewById(R.id.prevent_lose);

        oneSbViews = new View[]{oneSb1, oneSb2, oneSb3, oneSb4};
        twoSbViews = new View[]{twoSb1, twoSb2, twoSb3};
        threeSbViews = new View[]{threeSb1, threeSb2};
        ImageButton menuImage = findViewById(R.id.menu_image);
        int[] icons;
        int[] names;
        // Only the product at index 1 swaps in its own six mode icons and names and renames the
        // pressure label; the others keep the mode view's defaults.
        if (index == 1) {
            qiya.setText(R.string.ari_pressure);
            icons = new int[]{R.mipmap.synthesize, R.mipmap.sun, R.mipmap.music,
                    R.mipmap.sleep, R.mipmap.huyan, R.mipmap.zhenjiu};

            names = new int[]{R.string.zidong, R.string.huoli, R.string.yinyue,
                    R.string.shuimian, R.string.huyan, R.string.qingxi};
            modeSelectView.setRes(icons, names);
        } else {
            qiya.setText(getString(R.string.impulse_strength));
        }
        menuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(MainActivity.this, IntroduceActivity.class));
            }
        });
        ImageView powerOff = findViewById(R.id.close_power);
        powerOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainDevice = GetSingleDevice.hasDeviceConnection(MainActivity.this);
                if (mainDevice != null) {
                    mainDevice.stopWork(null);
                }
            }
        });

    }

    /**
     * 设置防丢按钮
     *
     * @param select
     */
    private void setPresentLose(boolean select) {
        // Keeps selected state, image and stored flag "01" or "00" together; isSelected is what
        // the lock button reads to decide the next toggle.
        if (select) {
            preventLoseImage.setSelected(true);
            preventLoseImage.setImageResource(R.mipmap.wram_select_green);
            SharedPreferencesHelper.saveLoseFlag(this, "01");
        } else {
            preventLoseImage.setSelected(false);
            preventLoseImage.setImageResource(R.mipmap.warn);
            SharedPreferencesHelper.saveLoseFlag(this, "00");
        }
    }

    /**
     * Formats a count of seconds as two-digit minutes and seconds, e.g. 754 gives 12 and 34, shown
     * as 12:34, and 65 gives 01:05; minutes past 99 simply print more digits.
     */
    public String getTimer(int timer) {
        int minute, second;
        minute = timer / 60;
        second = timer % 60;
        return (minute < 10 ? "0" + minute : "" + minute) + ":" + (second < 10 ? "0" + second : "" + second);
    }

    /**
     * Nothing is sent while dragging; onStopTrackingTouch sends the final value.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            mainDevice = GetSingleDevice.hasDeviceConnection(this);
            switch (seekBar.getId()) {
                case R.id.impulse_strength_sb:
                    break;
            }
        }
    }

    /**
     * 设置分段点
     *
     * @param list     view 的集合
     * @param position 要隐藏view 的位置
     */
    private void setSeekBarPoint(View[] list, int position) {
        // Position 0 shows every marker; any other position hides only marker position-1, e.g.
        // progress 2 hides list[1] and shows the rest, and a position past the array's length
        // hides nothing.
        if (position == 0) {
            for (View view : list) {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            for (int i = 0; i < list.length; i++) {
                if (i == position - 1) {
                    list[i].setVisibility(View.INVISIBLE);
                } else {
                    list[i].setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Commands go out only when the finger lifts, using the bar's final progress.
        int progress = seekBar.getProgress();
        mainDevice = GetSingleDevice.hasDeviceConnection(this);
        switch (seekBar.getId()) {
            case R.id.impulse_strength_sb:
                System.out.println("progress::::" + progress);
                setSeekBarPoint(oneSbViews, progress);
                if (mainDevice != null) {
                    // The strength bar is zero-based while the device value starts at 1, so
                    // progress 0 sends 1; onUpdateUi subtracts 1 on the way back.
                    mainDevice.setVoltageStrength(progress + 1, null);
                }
                break;
            case R.id.hot_time_sb:
                setSeekBarPoint(twoSbViews, progress);
                if (mainDevice != null) {
                    // Heat time progress is sent as is and read back unchanged from the status
                    // string.
                    mainDevice.setHotTime(progress, null);
                }
                break;
            case R.id.continue_time_sb:

                setSeekBarPoint(threeSbViews, progress);
                if (mainDevice != null) {
                    // Progress 0, 1 and anything else map to 15, 20 and 30 minutes, sent in
                    // seconds as 900, 1200 and 1800.
                    if (progress == 0) {
                        mainDevice.setWorkTime(15 * 60, null);
                    } else if (progress == 1) {
                        mainDevice.setWorkTime(20 * 60, null);
                    } else {
                        mainDevice.setWorkTime(30 * 60, null);
                    }
                }

                break;
        }
    }


    @Override
    public void onUpdateUi(String data) {
        // Replies arrive as hex text; only the one starting 0251C8 is acted on, and the other
        // prefixes match without any effect. The prefix test is case-sensitive, so the uppercase C
        // must match how the text arrives.
        if (data.startsWith("0251c201")) {

        } else if (data.startsWith("0251c301")) {       //获取电量回复

        } else if (data.startsWith("0251c402")) { //设置脉冲力度回复

        } else if (data.startsWith("0251c501")) {   //设置电极模式成功

        } else if (data.startsWith("0251c600")) {    //开始工作回复
        } else if (data.startsWith("0251C8")) {    //时间
            // Characters 18 to 22 hold two bytes of remaining time in seconds, e.g. 0384 is 900
            // and shows as 15:00; this runs on every reply, the block below only once.
            int t = StringHexUtils.sixteenStr2Ten(data.substring(18, 22));
            timeText.setText(getTimer(t));
            if (isFirst) {
                isFirst = false;
                // Byte fields are two hex characters each from character 8 on: mode, strength,
                // heat time, battery, lock flag. Mode and strength are 1-based on the device, so 1
                // selects the first mode view entry and strength bar position 0.
                int mode = StringHexUtils.sixteenStr2Ten(data.substring(8, 10));
                System.out.println("mode------" + mode);
                modeSelectView.setSelectView(mode - 1);
                int strength = StringHexUtils.sixteenStr2Ten(data.substring(10, 12));
                System.out.println("mode-----strength-" + strength);
                setSeekBarPoint(oneSbViews, strength - 1);
                impulseStrengthSb.setProgress(strength - 1);
                int hotTime = StringHexUtils.sixteenStr2Ten(data.substring(12, 14));
                System.out.println("mode-----hotTime-" + hotTime);
                hotTimeSb.setProgress(hotTime);
                setSeekBarPoint(twoSbViews, hotTime);
                // Taken as a 0 to 10 level for setPowerView.
                int bat = StringHexUtils.sixteenStr2Ten(data.substring(14, 16));
                setPowerView(bat);
                if (data.substring(16, 18).equals("00")) {
                    setPresentLose(false);
                } else {
                    setPresentLose(true);
                }
                // Characters 22 to 26 hold the set work time in seconds; only 900, 1200 and 1800
                // map to a bar position, and any other value falls back to position 0.
                int timer = StringHexUtils.sixteenStr2Ten(data.substring(22, 26));
                Log.i("设定", "-------------------=" + timer);
                if (timer == 60 * 15) {
                    continueTimeSb.setProgress(0);
                    setSeekBarPoint(threeSbViews, 0);
                } else if (timer == 60 * 20) {
                    continueTimeSb.setProgress(1);
                    setSeekBarPoint(threeSbViews, 1);

                } else if (timer == 60 * 30) {
                    continueTimeSb.setProgress(2);
                    setSeekBarPoint(threeSbViews, 2);
                } else {
                    continueTimeSb.setProgress(0);
                    setSeekBarPoint(threeSbViews, 0);
                }
                set = true;
            }
        }
    }

    /**
     * @param p: 0~10
     */
    private void setPowerView(int p) {
        // Scales the fill to p tenths of the measured width, e.g. width 200 and p 7 give 140
        // pixels; values above 10 make it wider than the frame.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) batteryElectric.getLayoutParams();
        params.width = (int) (batteryWidth * p / 10f);
        batteryElectric.setLayoutParams(params);
    }


    /**
     * The index from ModeSelectView is sent unchanged, while onUpdateUi turns the device's mode
     * into mode-1 for the view.
     */
    @Override
    public void onModeViewSelectListener(int mode) {
        mainDevice = GetSingleDevice.hasDeviceConnection(this);
        if (mainDevice != null) {
            mainDevice.setMode(mode, null);
        }
    }
}
