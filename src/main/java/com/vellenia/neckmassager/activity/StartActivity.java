/*
 * Splash screen that asks for its listed permissions one at a time, each request coded with its
 * position in the array, and closes as soon as one is refused. Once the position counter reaches
 * the last index of the array, the launcher view's start animation begins. A launch that only
 * brings an existing task to the front finishes at once without showing anything.
 */
package com.vellenia.neckmassager.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.vellenia.neckmassager.R;
import com.vellenia.neckmassager.view.LauncherView;

public class StartActivity extends AppCompatActivity {


    private LauncherView launcherView;
    private String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_LOGS};
    private int order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_start);
        requestPermissions();
        launcherView = findViewById(R.id.load_view);

    }


    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{permissions[order]}, order);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result leaves the counter as it is and requests nothing further.
        if (grantResults.length != 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            } else {
                order++;
                if (order != this.permissions.length - 1)
                    requestPermissions();
            }
        }
        if (order == this.permissions.length - 1) {
            launcherView.start();
        }
    }
}
