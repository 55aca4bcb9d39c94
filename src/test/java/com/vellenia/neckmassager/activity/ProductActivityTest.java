package com.vellenia.neckmassager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.neckmassager.Phone;
import com.vellenia.neckmassager.R;
import com.vellenia.neckmassager.stubs.Massager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {

    @Test
    public void decliningBluetoothClosesTheScreen() {
        // Bluetooth is not switched on in this test, so opening the screen launches the system
        // enable request checked next.
        ProductActivity product = Phone.productScreen();
        Intent ask = shadowOf(product).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Answering the request with RESULT_CANCELED must both toast the open-Bluetooth text and
        // finish the screen.
        shadowOf(product).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.showedToast(product.getString(R.string.open_bluetooth)));
        assertTrue(product.isFinishing());
    }

    @Test
    public void eachAgreementLinkOpensItsTextAndTicksTheBox() {
        Phone.bluetoothOn();
        ProductActivity product = Phone.productScreen();
        TextView link = product.findViewById(R.id.userAgreement);
        // Span order fixes the pages. Span 0 must open position "1" with the privacy policy text,
        // and span 1 position "2" with the user agreement.
        ClickableSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class);
        String[][] pages = {{"1", product.getString(R.string.privacy_policy_text)},
                {"2", product.getString(R.string.user_agreement_text)}};
        for (int i = 0; i < 2; i++) {
            ((CheckBox) product.findViewById(R.id.userAgreementBt)).setChecked(false);
            spans[i].onClick(link);
            assertTrue(((CheckBox) product.findViewById(R.id.userAgreementBt)).isChecked());
            Intent intent = shadowOf(product).getNextStartedActivity();
            assertEquals(pages[i][0], intent.getStringExtra("position"));
            // The captured intent is fed to a real AgreementActivity, so the test checks the text
            // that its position extra selects, not just the extra.
            Activity page = Robolectric.buildActivity(AgreementActivity.class, intent).setup().get();
            assertEquals(pages[i][1], ((TextView) page.findViewById(R.id.agreement_text)).getText().toString());
        }
    }

    @Test
    public void aTapWithNoMassagerGivesUpAfterTwentySeconds() {
        Phone.bluetoothOn();
        ProductActivity product = Phone.productScreen();
        // A null result means the tap started no activity. It only shows the wait dialog and
        // starts one BLE scan.
        assertNull(Phone.tap(product, R.id.neck_messager));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
        // At 19000 ms the dialog is still up, and 1000 ms later it is gone, which pins the give-up
        // time to 20 s. At that point the dialog closes, the no-device toast shows and the scan is
        // stopped.
        Phone.wait(19000);
        assertTrue(wait.isShowing());
        Phone.wait(1000);
        assertFalse(wait.isShowing());
        assertTrue(ShadowToast.showedToast(product.getString(R.string.no_device)));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void aTapAfterAnEarlierHitStillGivesUpWhenNoMassagerAnswers() throws Exception {
        Phone.bluetoothOn();
        Massager massager = new Massager(Phone.ADDRESS);
        ProductActivity product = Phone.productScreen();
        Phone.tap(product, R.id.neck_messager);
        // After the first tap's connection, the link is dropped and the advertisement removed. The
        // second tap's scan can then find nothing and must still time out after 20 s.
        massager.drop();
        massager.switchOff();
        Phone.wait(10);
        assertNull(Phone.tap(product, R.id.neck_messager));
        Phone.wait(20000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.showedToast(product.getString(R.string.no_device)));
    }

    @Test
    public void aTapConnectsToTheMassagerThenOpensTheControlScreenWithThatProduct() {
        Phone.bluetoothOn();
        Massager massager = new Massager(Phone.ADDRESS);
        ProductActivity product = Phone.productScreen();
        Intent intent = Phone.tap(product, R.id.eyes_messager);
        // With a massager advertising, the tap connects, closes the dialog and returns the
        // MainActivity intent. The index extra is 1 for the eyes button and 2 for the knee button.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("index", -1));
        assertNotNull(DeviceConnectedBus.getInstance(product).getDevice(massager.address));

        intent = Phone.tap(product, R.id.knee_messager);
        assertEquals(2, intent.getIntExtra("index", -1));
        // Only one GATT exists for the address after both taps, so the second tap reuses the
        // connection the first one opened.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(massager.address)).getBluetoothGatts().size());
    }

    @Test
    public void backTwiceWithinOneAndAHalfSecondsLeaves() {
        Phone.bluetoothOn();
        ProductActivity product = Phone.productScreen();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Both key-ups are sent without advancing the clock, so the second falls inside the
        // window. The first only toasts the exit tip, and the second finishes the screen.
        product.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue(ShadowToast.showedToast(product.getString(R.string.main_exist_tip)));
        assertFalse(product.isFinishing());
        product.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue(product.isFinishing());
    }

    @Test
    public void bluetoothSwitchedOffClosesTheConnectionAndForgetsTheDevice() {
        Phone.bluetoothOn();
        new Massager(Phone.ADDRESS);
        ProductActivity product = Phone.productScreen();
        Phone.tap(product, R.id.neck_messager);
        BluetoothGatt gatt = Phone.gatt();
        // Broadcasting STATE_OFF, as the system does when Bluetooth is switched off, must close
        // the open GATT and empty the connected-device bus.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Phone.wait(10);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(DeviceConnectedBus.getInstance(product).getDevice());
    }
}
