/*
 * Shows one of two texts, chosen by the intent's "position" extra.
 */
package com.vellenia.neckmassager.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.vellenia.neckmassager.R;

/**
 * Shows the privacy policy (position "1") or the user agreement (position "2").
 */
public class AgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        // Any value other than "1", including a missing extra, shows the user agreement.
        boolean privacy = "1".equals(getIntent().getStringExtra("position"));
        ((TextView) findViewById(R.id.agreement_title)).setText(privacy ? R.string.privacy_policy : R.string.user_agreement);
        ((TextView) findViewById(R.id.agreement_text)).setText(privacy ? R.string.privacy_policy_text : R.string.user_agreement_text);
    }
}
