/*
 * Shows the introduction layout and nothing else.
 */
package com.vellenia.neckmassager.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.vellenia.neckmassager.R;

/**
 * The product's introduction.
 */
public class IntroduceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduce);
    }
}
