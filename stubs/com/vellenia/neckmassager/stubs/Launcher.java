package com.vellenia.neckmassager.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Stand-in for the phone's launcher under Robolectric; it asserts nothing and is not a test. With
 * the phone's Bluetooth on, it launches the app's launcher activity as Android does, answers each
 * permission prompt as a user who allows it, lets the clock run, follows each activity that the app
 * starts and prints which screen is up and the texts on it. Run by: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        while (intent != null) {
            if (intent.getComponent() == null) {
                System.out.println("== system screen: " + intent.getAction());
                break;
            }
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            ShadowActivity screen = shadowOf(activity);
            ShadowActivity.PermissionsRequest request, answered = null;
            while ((request = screen.getLastRequestedPermission()) != null && request != answered) {
                answered = request;
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closed)" : ""));
            print(activity.getWindow().getDecorView());
            intent = screen.getNextStartedActivity();
            screen.clearNextStartedActivities();
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
