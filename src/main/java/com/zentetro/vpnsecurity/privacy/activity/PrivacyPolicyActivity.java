package com.zentetro.vpnsecurity.privacy.activity;

import android.os.Bundle;

import com.vpn.hub.R;

/**
 * Shows the privacy policy text; opened from the About screen.
 */
public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All content comes from the layout; this screen has no logic of its own.
        setContentView(R.layout.activity_privacy_policy);
    }
}
