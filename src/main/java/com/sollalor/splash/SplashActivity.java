/*
 * An activity that only sets the splash layout as its content; other lifecycle behaviour comes
 * from BaseActivity.
 */
package com.sollalor.splash;

import android.os.Bundle;

import com.zentetro.vpnsecurity.privacy.activity.BaseActivity;
import com.vpn.hub.R;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appads_activity_splash);
    }
}
