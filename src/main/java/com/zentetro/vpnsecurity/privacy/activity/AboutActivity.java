/*
 * Shows the app version and handles two taps: one checks for an update, the other opens the
 * privacy policy. Tapping the version reads the remote "upgrade_config" entry and compares its
 * version_code with the installed version code. If the remote one is higher, the store page for
 * this package opens; otherwise two timed toasts appear. onCreate must set the context field and
 * the layout before setupViews wires the listeners.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.stat.config.RemoteConfigStore;

import com.zentetro.vpnsecurity.privacy.util.AppHelper;
import com.zentetro.vpnsecurity.privacy.util.ToastUtils;
import com.vpn.hub.R;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity {

    /**
     * Set in onCreate before any listener is attached, so every click handler sees a non-null
     * context.
     */
    private Context context;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.textViewVersion:
                    // A missing config gives null, leaving hasNewVersion false, so the user sees
                    // the "no update" toasts.
                    JSONObject json = RemoteConfigStore.getConfig("upgrade_config");
                    boolean hasNewVersion = false;
                    if (json != null) {
                        // A missing key reads as 0. For example, installed 12 and remote 15 opens
                        // the store, while remote 12 or an absent key gives no update.
                        int versionCode = json.optInt("version_code", 0);
                        int currentVersionCode = AppHelper.getVersionCode(context);
                        if (currentVersionCode < versionCode) {
                            hasNewVersion = true;
                        }
                    }

                    if (hasNewVersion) {
                        AppHelper.openInStore(context, getPackageName());
                    } else {
                        ToastUtils.showToastResource(context, R.string.settings_version_checking);
                        // Nothing is fetched here; the second toast simply follows the "checking"
                        // toast after a fixed 4000 ms on the main looper.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToastResource(context, R.string.settings_version_no_update);
                            }
                        }, 4000);
                    }
                    break;

                case R.id.textViewPrivacyPolicy:
                    openPrivacyPolicy();
                    break;

            }
        }
    };

    private void setupViews() {
        // A version name of "2.3.1", for example, is shown as "V 2.3.1".
        String currentVersion = "V " + AppHelper.getVersionName(this);
        ((TextView) findViewById(R.id.textViewCurrentVersion)).setText(currentVersion);

        findViewById(R.id.textViewVersion).setOnClickListener(clickListener);
        findViewById(R.id.textViewPrivacyPolicy).setOnClickListener(clickListener);
    }

    private void openPrivacyPolicy() {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_about);
        setupViews();
    }
}
