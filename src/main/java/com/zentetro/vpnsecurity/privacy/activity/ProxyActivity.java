/*
 * Forwards to VpnMainActivity and finishes at once without showing anything.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 * 此Activity只负责跳转
 */

public class ProxyActivity extends BaseActivity {

    public ProxyActivity() {
        super(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, VpnMainActivity.class);
        // CLEAR_TOP closes activities above an existing VpnMainActivity in the task instead of
        // stacking a new one on them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
