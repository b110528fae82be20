/*
 * Lets the user choose launcher apps to exclude from the VPN. The excluded packages come from
 * BypassPrefs as one shared set, which is handed to the adapter and the loader and saved when the
 * adapter's clearChanges() returns true. The app list comes from a weakly held static cache or
 * from AppListLoader, which builds it off the UI thread and installs the adapter on the UI thread.
 * A save in onStop while connected disconnects the VPN, and onDisconnected reconnects to the same
 * server. isActive gates both the save and the reconnect.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnStatusListener;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityTask;
import co.mellevel.lib.stat.executor.TaskExecutor;
import co.mellevel.lib.utils.BypassPrefs;

import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.adapter.AppListAdapter;
import com.zentetro.vpnsecurity.privacy.core.AppInfo;
import com.vpn.hub.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class BypassVpnActivity extends BaseActivity implements VpnStatusListener {

    /**
     * Weak, so the list can be collected at any time; onCreate then falls back to loading it
     * again.
     */
    private static WeakReference<List<AppInfo>> cachedApps;

    private ListView appListView;
    private ProgressBar progressBar;
    private AppListAdapter adapter;
    /**
     * The same instance goes to the adapter and the loader and is the set that gets saved.
     */
    private Set<String> bypassPackages;

    private VpnAgent vpnAgent;
    /**
     * Cleared on back so onStop does not save twice and onDisconnected does not reconnect after
     * the user leaves; a stop clears it too, unless it disconnected to reconnect.
     */
    private boolean isActive = true;

    @Override
    public void onBackPressed() {
        // Cleared before saving so the onStop that follows back does not save a second time.
        isActive = false;
        if (adapter != null && adapter.clearChanges()) {
            StatTracker.logEvent(this, "bypass_config_change");
            BypassPrefs.saveBypassPackages(this, bypassPackages);
            // RESULT_OK is set only when clearChanges() reported an edit, letting the caller tell
            // whether the list changed.
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bypass);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appListView = findViewById(R.id.appListView);
        progressBar = findViewById(R.id.progressBar);

        bypassPackages = BypassPrefs.getBypassPackages(this);
        if (cachedApps != null && cachedApps.get() != null) {
            progressBar.setVisibility(View.INVISIBLE);
            appListView.setVisibility(View.VISIBLE);
            List<AppInfo> apps = cachedApps.get();
            // Sorts the cached list in place with AppInfo's own ordering before it is shown again.
            Collections.sort(apps);
            adapter = new AppListAdapter(this, apps, bypassPackages);
            appListView.setAdapter(adapter);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            appListView.setVisibility(View.INVISIBLE);
            // The loader keeps only a weak reference to this activity and assigns adapter itself
            // when it finishes.
            TaskExecutor.getInstance().execute(new AppListLoader(this, bypassPackages));
        }

        StatTracker.logEvent(this, "click_bypass_page_show");
        vpnAgent = VpnAgent.getInstance(this);
        vpnAgent.addStatusListener(this);
    }

    @Override
    protected void onDestroy() {
        vpnAgent.removeStatusListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routes the up button through onBackPressed so that it saves and sets the result
            // exactly like back.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-arms the flag on every start, so a later stop can save again after the activity
        // returns.
        isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Example: the user toggles an app and presses home. Changes are saved, and if connected
        // the VPN disconnects; the return keeps isActive true so onDisconnected reconnects.
        if (isActive && adapter != null && adapter.clearChanges()) {
            StatTracker.logEvent(this, "bypass_config_change");
            BypassPrefs.saveBypassPackages(this, bypassPackages);
            if (vpnAgent.isConnected()) {
                vpnAgent.addStatusListener(this);
                vpnAgent.disconnect();
                return;
            }
        }
        // Reached when nothing changed or nothing was connected; this disarms the reconnect in
        // onDisconnected.
        isActive = false;
    }

    @Override
    public void onPrepared() {

    }

    @Override
    public void onPermissionRequest(Intent intent) {

    }

    @Override
    public void onStartConnect() {

    }

    @Override
    public void onConnecting(VpnServer server) {

    }

    @Override
    public void onError(int code, String message) {

    }

    @Override
    public void onDisconnected(VpnServer server) {
        // Only the disconnect started by onStop passes this check; clearing the flag makes any
        // later disconnect callback a no-op.
        if (!isActive) return;
        isActive = false;

        try {
            vpnAgent.connect(server);
        } catch (Throwable e) {
            vpnAgent.disconnect();
            Crashlytics.logException(e);
        }

    }

    @Override
    public boolean handleConnectError(int code, String message) {
        return false;
    }

    @Override
    public void onConnected(VpnServer server) {

    }

    @Override
    public long getConnectDelay(VpnServer server) {
        return 0;
    }

    @Override
    public boolean interceptConnect(VpnServer server) {
        return false;
    }

    private static class AppListLoader implements Runnable, PriorityTask {

        private Context appContext;
        private WeakReference<BypassVpnActivity> activityRef;
        private Set<String> bypassPackages;

        @Override
        public int getPriority() {
            // The executor is given the IMMEDIATE enum ordinal as this task's priority.
            return Priority.IMMEDIATE.ordinal();
        }

        @Override
        public void run() {
            // Lists activities that can launch from the home screen, which is how the installed
            // user-facing apps are found.
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PackageManager pm = appContext.getPackageManager();
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(mainIntent, 0);

            // With no result, nothing is posted and the progress bar stays visible.
            if (resolveInfoList == null) return;

            final List<AppInfo> infos = new ArrayList<>();
            String originPackage = appContext.getPackageName();
            for (ResolveInfo info : resolveInfoList) {
                String packageName = info.activityInfo.packageName;
                CharSequence label = info.loadLabel(pm);
                // Entries without a package name or label are skipped, and this app itself is
                // never listed.
                if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(label)) {
                    continue;
                }

                if (TextUtils.equals(packageName, originPackage)) {
                    continue;
                }

                AppInfo bean = new AppInfo();
                bean.setPackageName(packageName);
                bean.setLabel(label.toString());
                bean.setIcon(info.loadIcon(pm));
                // Each entry starts with the bypass state held in the set at load time.
                bean.setBypassed(bypassPackages.contains(bean.getPackageName()));
                infos.add(bean);
            }

            Collections.sort(infos);

            // If the activity is already gone, the list is dropped and the cache is not filled.
            final BypassVpnActivity bypassActivity = activityRef.get();
            if (bypassActivity != null) {
                bypassActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bypassActivity.progressBar.setVisibility(View.INVISIBLE);
                        bypassActivity.appListView.setVisibility(View.VISIBLE);
                        // The cache is written only on the UI thread and only when an activity is
                        // there to show it.
                        cachedApps = new WeakReference<List<AppInfo>>(infos);
                        bypassActivity.adapter = new AppListAdapter(bypassActivity, infos, bypassPackages);
                        bypassActivity.appListView.setAdapter(bypassActivity.adapter);
                    }
                });
            }
        }

        private AppListLoader(BypassVpnActivity activity, Set<String> bypassPackages) {
            // The application context is used for PackageManager so the loader never holds the
            // activity strongly.
            this.appContext = activity.getApplicationContext();
            this.activityRef = new WeakReference<>(activity);
            this.bypassPackages = bypassPackages;
        }
    }
}
