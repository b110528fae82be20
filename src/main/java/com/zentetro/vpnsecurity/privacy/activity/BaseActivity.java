/*
 * Common base for the app's activities. It wraps the base context with ViewPump, shows the up
 * button and finishes on home. When the application reports its services as started, it also
 * registers the activity with AppContext. In that case it stores the pause time and foreground
 * state and forwards pause and resume to StatTracker.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import co.mellevel.lib.stat.StatTracker;

import com.zentetro.vpnsecurity.privacy.application.AppContext;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    /**
     * Read once in onCreate; later lifecycle callbacks use this snapshot even if the application's
     * state changes afterwards.
     */
    private boolean statsEnabled;

    public BaseActivity() {
    }

    // The layout id is ignored; subclasses set their content view themselves.
    public BaseActivity(int contentLayoutId) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the application object is an AppContext; any other Application class would fail
        // this cast.
        statsEnabled = ((AppContext) getApplication()).isServicesStarted();
        if (statsEnabled) {
            ((AppContext) getApplication()).attachActivity(this);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (statsEnabled) {
            ((AppContext) getApplication()).setLastPauseTime(System.currentTimeMillis());
            StatTracker.onPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (statsEnabled) {
            StatTracker.onResume(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (statsEnabled) {
            ((AppContext) getApplication()).setInBackground(false);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping must happen here, before any view is inflated, so that inflation goes through
        // ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
