/*
 * Splash screen that waits for app initialization before telling the splash fragment to load its
 * ad, then opens VpnMainActivity. While AppContext is still initializing, the activity registers
 * as a listener and onAppInitialized posts message 1000 to the handler, which calls
 * showSplashFragment; otherwise the load starts at once.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;

import com.zentetro.vpnsecurity.privacy.application.AppContext;
import com.zentetro.vpnsecurity.privacy.application.InitListener;
import com.zentetro.vpnsecurity.privacy.fragment.SplashFragment;
import com.vpn.hub.R;

public class SplashActivity extends BaseActivity implements InitListener {
    private SplashFragment splashFragment;
    private Context context;
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                showSplashFragment();
            }
        }
    };

    private void showSplashFragment() {
        // Null when the layout's fragment is not a SplashFragment, and then nothing loads.
        if (splashFragment != null) {
            splashFragment.loadAd(context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_splash);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.splashFragment);
        if (fragment instanceof SplashFragment) {
            splashFragment = (SplashFragment) fragment;
        }

        // While the app's init task runs (isInitializing), it waits for the task's callback;
        // otherwise it loads at once.
        if (((AppContext) getApplication()).isInitializing()) {
            ((AppContext) getApplication()).addListener(this);
        } else {
            showSplashFragment();
        }
        ((AppContext) getApplication()).setCheckVpnEnabled(false);
        // A 1000 message already queued at this point is handled at once and its queued copy
        // dropped, so that message does not also load later.
        if (messageHandler.hasMessages(1000)) {
            messageHandler.removeMessages(1000);
            showSplashFragment();
        }
    }

    @Override
    public void onAppInitialized() {
        messageHandler.sendEmptyMessage(1000);
    }

    public void openMainActivity() {
        startActivity(new Intent(context, VpnMainActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back while the fragment is visible goes to proceedIfPending and keeps the screen open;
        // otherwise the main activity is started before the default back handling closes this one.
        if (splashFragment != null && splashFragment.isVisible()) {
            splashFragment.proceedIfPending();
            return;
        }
        startActivity(new Intent(context, VpnMainActivity.class));
        super.onBackPressed();
    }
}
