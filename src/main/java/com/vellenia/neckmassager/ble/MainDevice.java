/*
 * Describes the massager as a BaseDevice. It names the service, write and notify characteristics,
 * turns each received notification into a hex string for an optional UpdateListener, and builds
 * hex command frames. Every command method except testCmd joins CMD_TOP, a data string and, for
 * most, a payload. It then appends an XOR check byte from getCheckOutString, computed over "51"
 * plus the data and payload, and passes the frame to sendCommand. BleConnectUtil calls connectCmd
 * right after the link comes up.
 */
package com.vellenia.neckmassager.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;

import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.blelibrary.utils.StringHexUtils;

public class MainDevice extends BaseDevice {
    /**
     * 设备名称
     */
    public static final String DEVICE_NAME = "iAroma";
    /**
     * 协议：控制启动结束【*】
     */
    private final String CMD_TOP = "0251";
    /**
     * Optional. When it is unset, analysisData drops incoming data.
     */
    private UpdateListener updateListener;

    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public MainDevice(Context context, BluetoothGatt gatt) {
        super(context, gatt);
    }

    public interface UpdateListener {
        public void onUpdateUi(String str);
    }

    @Override
    public String getNotifyUUID() {
        return "0000ae02-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getServiceUUID() {
        return "0000ae00-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getWriteUUID() {
        return "0000ae01-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public void analysisData(String uuid, byte[] data) {
        // Each notification arrives here as raw bytes and is forwarded as a single hex string.
        String str = StringHexUtils.Bytes2HexString(data);
        if (updateListener != null) {
            updateListener.onUpdateUi(str);
        }
    }

    /**
     * 固件命令
     * 【*】【CMD】【Data】CheckCode
     */

    public void connectCmd(AnalyticDataInterface.ReturnDataInterface sendCmdInterface) {
        // The check byte covers "51" and the data but not the leading "02" of CMD_TOP. Here 0x51 ^
        // 0xd1 ^ 0x00 = 0x80, so the frame is "0251d100" followed by the byte 80.
        String head = "51";
        // In every command, the second byte of the data string matches the count of payload bytes
        // appended after it: none here, one for most setters, two for setWorkTime.
        String data = "d100";
        head = head + data;
        StringBuffer cmd = new StringBuffer(CMD_TOP);
        cmd.append(data);
        cmd.append(getCheckOutString(head));
        sendCommand(cmd.toString(), sendCmdInterface, null);
    }

    public void setMode(int mode, AnalyticDataInterface.ReturnDataInterface sendCmdInterface) {
        String data = "d201";
        // The device receives the mode shifted up by one, so mode 0 goes out as 1.
        String payload = StringHexUtils.getdoubleString(String.valueOf(mode + 1));
        String head = "51";
        head += data + payload;
        StringBuffer cmd = new StringBuffer(CMD_TOP);
        cmd.append(data + payload);
        cmd.append(getCheckOutString(head));
        sendCommand(cmd.toString(), sendCmdInterface, null);
    }

    public void setVoltageStrength(int voltageStrength, AnalyticDataInterface.ReturnDataInterface sendCmdInterface) {
        String data = "d301";
        String payload = StringHexUtils.getdoubleString(String.valueOf(voltageStrength));
        String head = "51";
        head += data + payload;
        StringBuffer cmd = new StringBuffer(CMD_TOP);
        cmd.append(data + payload);
        cmd.append(getCheckOutString(head));
        sendCommand(cmd.toString(), sendCmdInterface, null);
    }

    public void setWorkTime(int workTime, AnalyticDataInterface.ReturnDataInterface sendCmdInterface) {
        String data = "d402";
        // Work time uses a two-byte field, which matches the 02 count in "d402".
        String payload = StringHexUtils.ten2SixteenOfTwoByte(workTime);
        String head = "51";
        head += data + payload;
        StringBuffer cmd = new StringBuffer(CMD_TOP);
        cmd.append(data + payload);
        cmd.append(getCheckOutString(head));
        sendCommand(cmd.toString(), sendCmdInterface, null);
    }

    public void setHotTime(int hotTime, AnalyticDataInterface.ReturnDataInterface sendCmdInterface) {
        String data = "d501";
        String payload = StringHexUtils.getdoubleString(String.valueOf(hotTime));
        String head = "51";
        head += data + payload;
        StringBuffer cmd = new StringBuffer(CMD_TOP);
        cmd.append(data + payload);
        cmd.append(getCheckOutString(head));
        sendCommand(cmd.toString(), sendCmdInterface, null);
    }

    public void stopWork(AnalyticDataInterface.ReturnDataInterface sendCmdInterface) {
        String data = "d600";
        // The frame carries no payload byte. Adding "00" to head leaves the XOR unchanged, so the
        // check byte still matches the frame that is sent.
        String payload = "00";
        String head = "51";
        head += data + payload;
        StringBuffer cmd = new StringBuffer(CMD_TOP);
        cmd.append(data);
        cmd.append(getCheckOutString(head));
        sendCommand(cmd.toString(), sendCmdInterface, null);
    }

    public void setLock(boolean isLock, AnalyticDataInterface.ReturnDataInterface sendCmdInterface) {
        String data = "d701";
        String payload = "01";
        String head = "51";
        StringBuffer cmd = new StringBuffer(CMD_TOP);
        cmd.append(data);
        // Both branches put the payload into the frame and into the check. Locking sends
        // "0251d70101" plus 0x51 ^ 0xd7 ^ 0x01 ^ 0x01 = 0x86, and unlocking sends "0251d70100"
        // plus 0x87.
        if (isLock) {
            head += data + payload;
            payload = "01";
            cmd.append(payload);
            cmd.append(getCheckOutString(head));
        } else {
            head += data + "00";
            payload = "00";
            cmd.append(payload);
            cmd.append(getCheckOutString(head));
        }
        sendCommand(cmd.toString(), sendCmdInterface, null);
    }

    public void getDeviceState(AnalyticDataInterface.ReturnDataInterface sendCmdInterface) {
        String data = "d800";
        String head = "51";
        head += data;
        StringBuffer cmd = new StringBuffer(CMD_TOP);
        cmd.append(data);
        cmd.append(getCheckOutString(head));
        sendCommand(cmd.toString(), sendCmdInterface, null);
    }




    /**
     * 测试命令
     */
    public void testCmd(AnalyticDataInterface.ReturnDataInterface sendCmdInterface) {
        // The string is sent as is, with no CMD_TOP and no check byte. The parser given to
        // sendCommand returns the reply string unchanged and names the notify characteristic as
        // its source.
        String data = "A1A2F106060606FEFF";
        sendCommand(data, sendCmdInterface, new AnalyticDataInterface() {
            @Override
            public Object analyticData(String str) {
                return str;
            }

            @Override
            public String notifiUuId() {
                return getNotifyUUID();
            }

            @Override
            public String getTopString() {
                return "";
            }
        });
    }

    /**
     * 获取校验码
     */
    private String getCheckOutString(String string) {
        // XORs the string two hex digits at a time. Seeding with the first byte gives the same
        // value as starting from zero, and an empty string yields 0. The length must be even,
        // because an odd length makes substring run past the end. For example, "51d800" gives 0x51
        // ^ 0xd8 ^ 0x00 = 0x89.
        int result = 0;
        for (int i = 0; i < string.length(); i += 2) {
            int byteValue = StringHexUtils.sixteenStr2Ten(string.substring(i, i + 2));
            if (i == 0) {
                result = byteValue;
            } else {
                result = result ^ byteValue;
            }
        }
        Log.i("校验", "------------result=" + result);
        Log.i("校验", "------------string=" + StringHexUtils.ten2SixteenOfOneByte(result));
        return StringHexUtils.ten2SixteenOfOneByte(result);
    }

    /**
     * Renders the low four bits of value as binary digits, high bit first, so 5 gives "0101". For
     * values of 16 or more, the first digit is "1" whatever bit 3 holds.
     */
    private String getByteString(int value) {
        String str = "";
        if (value / 8 != 0) {
            str += "1";
        } else {
            str += "0";
        }
        if (value % 8 / 4 != 0) {
            str += "1";
        } else {
            str += "0";
        }
        if (value % 4 / 2 != 0) {
            str += "1";
        } else {
            str += "0";
        }
        if (value % 2 != 0) {
            str += "1";
        } else {
            str += "0";
        }
        return str;
    }

}
