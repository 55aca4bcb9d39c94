package com.vellenia.neckmassager.ble;

import static org.junit.Assert.assertEquals;

import com.vellenia.neckmassager.Phone;
import com.vellenia.neckmassager.R;
import com.vellenia.neckmassager.stubs.Massager;
import com.vellenia.neckmassager.util.GetSingleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainDeviceTest {

    @Test
    public void eachCommandReachesTheMassagerAsItsFrameAndRepliesReachTheListener() {
        Phone.bluetoothOn();
        Massager massager = new Massager(Phone.ADDRESS);
        Phone.tap(Phone.productScreen(), R.id.neck_messager);
        MainDevice device = GetSingleDevice.hasDeviceConnection(RuntimeEnvironment.getApplication());
        List<String> replies = new ArrayList<>();
        device.setUpdateListener(replies::add);
        // Frames from the connection itself are cleared, so received holds only the nine commands
        // below, in call order.
        massager.received.clear();
        device.setMode(2, null);
        device.setVoltageStrength(4, null);
        device.setWorkTime(1200, null);
        device.setHotTime(2, null);
        device.stopWork(null);
        device.setLock(true, null);
        device.setLock(false, null);
        device.getDeviceState(null);
        device.testCmd(null);
        Phone.wait(Massager.LATENCY);
        // setMode(2) goes out as payload 03, and setWorkTime(1200) as two bytes, 04 B0. Each frame
        // ends with the XOR of all bytes after 02, e.g. 51^D2^01^03 = 81. testCmd's A1 A2 frame is
        // logged but not applied. Only getDeviceState's D8 draws the C8 reply, which shows mode 3,
        // strength 4, heat 2, battery 0A, anti-lose 00, and 04B0 = 1200 s both remaining and set.
        assertEquals(Arrays.asList("0251D2010381", "0251D3010487", "0251D40204B033", "0251D5010287",
                "0251D60087", "0251D7010186", "0251D7010087", "0251D80089", "A1A2F106060606FEFF"), massager.received);
        assertEquals(Arrays.asList("0251C8090304020A0004B004B09F"), replies);
    }

    @Test
    public void sendDataFramesEndWithTheirCrc8() {
        // The frame is AA and type 01, then the content padded with zero bytes to eight, then FF
        // and a last byte that changes with the content (0E, then 20).
        SendData data = new SendData("01");
        data.setContentStr("0A");
        assertEquals("AA010A00000000000000FF0E", data.getSendCmd().toUpperCase());
        data.setContentStr("0102");
        assertEquals("AA010102000000000000FF20", data.getSendCmd().toUpperCase());
    }
}
