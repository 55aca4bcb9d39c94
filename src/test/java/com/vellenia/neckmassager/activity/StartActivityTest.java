/*
 * Checks StartActivity's permission sequence and its exit on a denial or when brought to front as
 * a copy, plus one case of ViewPathEvaluator's curve start point. Robolectric builds the activity,
 * and permission answers are fed straight into onRequestPermissionsResult.
 */
package com.vellenia.neckmassager.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.vellenia.neckmassager.Phone;
import com.vellenia.neckmassager.view.ViewPathEvaluator;
import com.vellenia.neckmassager.view.ViewPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void asksPermissionsInTurnThenTheAnimationOpensTheProducts() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        // Permissions are asked one at a time, each with a request code equal to its place in the
        // list, 0 to 3. Granting one makes the screen ask for the next.
        for (int i = 0; i < asked.length; i++) {
            ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
            assertEquals(i, request.requestCode);
            assertArrayEquals(new String[]{asked[i]}, request.requestedPermissions);
            start.onRequestPermissionsResult(i, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Activities started during the prompts are discarded, so the one read after the 2000 ms
        // wait is what the animation opened: ProductActivity, with StartActivity finishing.
        shadowOf(start).clearNextStartedActivities();
        Phone.wait(2000);
        assertTrue(start.isFinishing());
        assertEquals(ProductActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCurveThatFollowsACurveStartsWhereThatOneEnds() {
        ViewPoint quad = new ViewPoint(1, 2);
        quad.x1 = 3;
        quad.y1 = 4;
        quad.operation = 2;
        ViewPoint cubic = new ViewPoint(5, 6);
        cubic.x1 = 7;
        cubic.y1 = 8;
        cubic.x2 = 9;
        cubic.y2 = 10;
        cubic.operation = 3;
        ViewPathEvaluator path = new ViewPathEvaluator();
        // At fraction 0 the point comes from the start value's end fields, not its (x, y). These
        // are (x1, y1) = (3, 4) for operation 2 and (x2, y2) = (9, 10) for operation 3.
        ViewPoint point = path.evaluate(0, quad, quad);
        assertArrayEquals(new float[]{3, 4}, new float[]{point.x, point.y}, 0);
        point = path.evaluate(0, cubic, cubic);
        assertArrayEquals(new float[]{9, 10}, new float[]{point.x, point.y}, 0);
    }

    @Test
    public void aDenialClosesTheStartScreen() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        // Denying the first prompt, code 0 for fine location, finishes the screen at once.
        start.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(start.isFinishing());
    }

    @Test
    public void aCopyBroughtToFrontClosesItself() {
        Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Only create runs here, and with FLAG_ACTIVITY_BROUGHT_TO_FRONT set, the screen finishes
        // without asking for any permission.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).create().get();
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getLastRequestedPermission());
    }
}
