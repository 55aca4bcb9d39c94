package com.vellenia.neckmassager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellenia.blelibrary.BleManager;
import com.vellenia.neckmassager.Phone;
import com.vellenia.neckmassager.R;
import com.vellenia.neckmassager.stubs.Massager;
import com.vellenia.neckmassager.util.SharedPreferencesHelper;
import com.vellenia.neckmassager.view.ModeSelectView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Tests the control screen opened through Phone.controlScreen, which taps a product, builds
 * MainActivity from the started intent, gives it window focus and waits for the connection. Each
 * test acts on the screen, then checks the frames the Massager records in received and the state
 * it keeps in its fields. field reads private fields by reflection, touch dispatches single touch
 * events, and lastFrame lets posted events run before reading the newest frame.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Massager massager;

    @Before
    public void setUp() {
        Phone.bluetoothOn();
        massager = new Massager(Phone.ADDRESS);
    }

    /**
     * getDeclaredField searches only the runtime class, so a field declared in a superclass is not
     * found.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Down time and event time are both now, and meta state is zero.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Throws if the Massager has received nothing yet.
     */
    private String lastFrame() {
        Phone.wait(10);
        return massager.received.get(massager.received.size() - 1);
    }

    @Test
    public void showsTheProductByIndexAndTheEyesProductItsOwnModes() throws Exception {
        MainActivity neck = Phone.controlScreen(R.id.neck_messager).get();
        assertEquals(neck.getString(R.string.neck_messager), ((TextView) neck.findViewById(R.id.mode_name)).getText());
        assertEquals(R.mipmap.mode1, shadowOf(((ImageView) neck.findViewById(R.id.mode_image)).getDrawable()).getCreatedFromResId());
        assertEquals(neck.getString(R.string.impulse_strength), ((TextView) neck.findViewById(R.id.tv_main_qiya)).getText());

        MainActivity eyes = Phone.controlScreen(R.id.eyes_messager).get();
        assertEquals(eyes.getString(R.string.eyes_messager), ((TextView) eyes.findViewById(R.id.mode_name)).getText());
        assertEquals(R.mipmap.mode2, shadowOf(((ImageView) eyes.findViewById(R.id.mode_image)).getDrawable()).getCreatedFromResId());
        assertEquals(eyes.getString(R.string.ari_pressure), ((TextView) eyes.findViewById(R.id.tv_main_qiya)).getText());
        ModeSelectView ring = eyes.findViewById(R.id.mode_select_view);
        // Index 4 is the fifth mode on the ring.
        assertEquals(R.mipmap.huyan, ((int[]) field(ring, "resourceId"))[4]);
        assertEquals(Arrays.asList("自动", "活力", "音乐", "睡眠", "护眼", "清晰"), field(ring, "modeTexts"));
    }

    @Test
    public void aTapOnTheRingSelectsThatModeAndTheReleaseSendsIt() throws Exception {
        MainActivity main = Phone.controlScreen(R.id.neck_messager).get();
        ModeSelectView ring = main.findViewById(R.id.mode_select_view);
        int radius = (Integer) field(ring, "radius");
        assertTrue(ring.getY() > 0);
        // A point at 120 degrees clockwise from the top of a circle of the ring's radius around
        // the view's centre; with radius 200 in a 600 by 600 view it is about (473, 400), below
        // and right of the centre.
        float x = (float) (radius * Math.sin(2 * Math.PI / 3) + ring.getWidth() / 2);
        float y = (float) (-radius * Math.cos(2 * Math.PI / 3) + ring.getHeight() / 2);
        touch(ring, MotionEvent.ACTION_DOWN, x, y);
        // Pressing alone changes the selection; the frame is expected only on release.
        assertEquals(2, field(ring, "select"));
        touch(ring, MotionEvent.ACTION_UP, x, y);
        assertEquals("0251D2010381", lastFrame());
        assertEquals(3, massager.mode);
    }

    @Test
    public void eachSliderSendsItsSettingOnReleaseAndHidesItsMarker() {
        MainActivity main = Phone.controlScreen(R.id.neck_messager).get();
        // Each case is a slider id, the progress to set and the marker expected to hide; for
        // example continue-time progress 2 is expected to leave the Massager with setTime 1800.
        int[][] cases = {{R.id.impulse_strength_sb, 3, R.id.one_sb3}, {R.id.hot_time_sb, 2, R.id.two_sb2},
                {R.id.continue_time_sb, 2, R.id.three_sb2}};
        String[] frames = {"0251D3010487", "0251D5010287", "0251D402070888"};
        for (int i = 0; i < cases.length; i++) {
            SeekBar bar = main.findViewById(cases[i][0]);
            bar.setProgress(cases[i][1]);
            // Called directly to stand for releasing the slider, since setProgress alone is not
            // expected to send a frame.
            main.onStopTrackingTouch(bar);
            assertEquals(frames[i], lastFrame());
            assertEquals(View.INVISIBLE, main.findViewById(cases[i][2]).getVisibility());
        }
        // The Massager's state after all three sliders have been released.
        assertEquals(Arrays.asList(4, 2, 1800), Arrays.asList(massager.strength, massager.heat, massager.setTime));
    }

    @Test
    public void thePowerButtonStopsTheMassager() {
        MainActivity main = Phone.controlScreen(R.id.neck_messager).get();
        main.findViewById(R.id.close_power).performClick();
        assertEquals("0251D60087", lastFrame());
        assertFalse(massager.working);
    }

    @Test
    public void theAntiLoseButtonTogglesTheLockItsIconAndTheSavedFlag() {
        MainActivity main = Phone.controlScreen(R.id.neck_messager).get();
        ImageView button = main.findViewById(R.id.prevent_lose);
        // Two clicks toggle the lock on and off; the icon and the saved flag "01" or "00" follow
        // each time.
        button.performClick();
        assertEquals("0251D7010186", lastFrame());
        assertEquals(R.mipmap.wram_select_green, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals("01", SharedPreferencesHelper.getLoseFlag(main));
        button.performClick();
        assertEquals("0251D7010087", lastFrame());
        assertEquals(R.mipmap.warn, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals("00", SharedPreferencesHelper.getLoseFlag(main));
    }

    @Test
    public void thePollShowsTheRemainingTimeAndTheFirstReplyRestoresTheControls() throws Exception {
        // The Massager's state is set before the screen opens, so the first poll reply should
        // restore the controls, for example 1200 seconds shown as "20:00" and mode 4 selecting
        // ring index 3.
        massager.mode = 4;
        massager.strength = 3;
        massager.heat = 1;
        massager.battery = 5;
        massager.antiLose = 1;
        massager.setTime = massager.remaining = 1200;
        ActivityController<MainActivity> screen = Phone.controlScreen(R.id.neck_messager);
        MainActivity main = screen.get();
        TextView time = main.findViewById(R.id.time_text);
        assertEquals("20:00", time.getText().toString());
        assertEquals(3, field((ModeSelectView) main.findViewById(R.id.mode_select_view), "select"));
        assertEquals(2, ((SeekBar) main.findViewById(R.id.impulse_strength_sb)).getProgress());
        assertEquals(1, ((SeekBar) main.findViewById(R.id.hot_time_sb)).getProgress());
        assertEquals(1, ((SeekBar) main.findViewById(R.id.continue_time_sb)).getProgress());
        assertTrue(main.findViewById(R.id.prevent_lose).isSelected());
        View battery = main.findViewById(R.id.battery_electric);
        View frame = (View) battery.getParent();
        // A battery value of 5 is expected to fill half the frame's inner width.
        assertEquals((frame.getWidth() - frame.getPaddingLeft() - frame.getPaddingRight()) / 2, battery.getLayoutParams().width);

        // Changed after the first reply, this strength is expected not to move the slider, while 5
        // more seconds bring the shown time to "19:55".
        massager.strength = 5;
        Phone.wait(5000);
        assertEquals("19:55", time.getText().toString());
        assertEquals(2, ((SeekBar) main.findViewById(R.id.impulse_strength_sb)).getProgress());
        assertEquals("0251D80089", lastFrame());

        // After a pause and resume, exactly four poll frames and no other frame are expected
        // within 3 seconds.
        screen.pause().resume();
        massager.received.clear();
        Phone.wait(3000);
        assertEquals(Collections.nCopies(4, "0251D80089"), massager.received);
    }

    @Test
    public void theMassagerDroppingClosesTheControlScreenWhichThenStopsListening() throws Exception {
        ActivityController<MainActivity> screen = Phone.controlScreen(R.id.neck_messager);
        // The manager's live callback list, so its size read after destroy shows the screen's
        // helper removed.
        List<?> listening = (List<?>) field(BleManager.getInstance(screen.get()), "callbacks");
        int open = listening.size();
        // Dropping the connection is expected to finish the screen within one looper pass.
        massager.drop();
        Phone.wait(10);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertEquals(open - 1, listening.size());
    }

    @Test
    public void theMenuOpensTheIntroduction() {
        MainActivity main = Phone.controlScreen(R.id.neck_messager).get();
        // The menu icon starts IntroduceActivity, whose content's first child is expected to show
        // the introduction text.
        main.findViewById(R.id.menu_image).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroduceActivity.class.getName(), intent.getComponent().getClassName());
        Activity introduction = Robolectric.buildActivity(IntroduceActivity.class, intent).setup().get();
        TextView text = (TextView) ((ViewGroup) introduction.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(main.getString(R.string.introduce_text), text.getText().toString());
    }
}
