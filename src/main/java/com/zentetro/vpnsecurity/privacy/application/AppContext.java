/*
 * Application entry point that installs multidex and fonts, then, in the main process only once
 * the app has been activated, starts stats, the VPN agent, ads and notification channels. The
 * heavy start-up runs on a TaskExecutor as InitTask, which fills the shared remoteConfig map from
 * assets and country rules, hands it to RemoteConfigStore, registers the timer ad receiver for
 * non-VIP users, and then notifies InitListeners. The initializing flag is true from queueing
 * until the end of InitTask, and initStats, initCrashlyticsIfNeeded and addListener change their
 * behaviour on it. Activities feed pause and background times in, which isAdAllowed and
 * reportBackgroundEvent use to decide on ads.
 */
package com.zentetro.vpnsecurity.privacy.application;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.net.NetworkHelper;
import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.stat.config.RemoteConfigStore;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityTask;
import co.mellevel.lib.stat.executor.TaskExecutor;
import co.mellevel.lib.stat.util.DeviceUtils;
import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.utils.AppUtils;
import co.mellevel.lib.utils.CryptoUtils;
import co.mellevel.lib.utils.VpnActionNames;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.zentetro.vpnsecurity.privacy.util.AppHelper;
import com.zentetro.vpnsecurity.privacy.util.AppPrefs;
import com.zentetro.vpnsecurity.privacy.util.LegacyDataMigrator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.vpn.hub.R;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.InitializationCallback;
import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AppContext extends MultiDexApplication {
    /**
     * One-shot skip: when false, the next reportBackgroundEvent shows no ad and sets it back to
     * true.
     */
    private boolean adCheckEnabled;
    /**
     * Gates the background-time window; isAdAllowed can clear it for good, and only
     * setCheckVpnEnabled sets it again.
     */
    private boolean checkVpnEnabled;
    private long sessionStartTime;
    /**
     * Key to string values gathered by InitTask; later puts replace earlier values for the same
     * key, and the whole map is passed to RemoteConfigStore.
     */
    private Map<String, Object> remoteConfig;
    /**
     * True from initServices queueing InitTask until the last line of InitTask.run.
     */
    private AtomicBoolean initializing;
    /**
     * True while a Fabric start is in flight, so a second caller does not start another.
     */
    private AtomicBoolean crashlyticsInitializing;
    /**
     * Copy-on-write so InitTask can iterate on its worker thread while activities add or remove
     * listeners.
     */
    private List<InitListener> listeners;
    private boolean servicesStarted;
    /**
     * Epoch milliseconds when the app was last seen going to the background; 0 means unset.
     */
    private long backgroundSince;

    public AppContext() {
        sessionStartTime = 0;
        adCheckEnabled = true;
        checkVpnEnabled = true;
        remoteConfig = new HashMap<>();
        initializing = new AtomicBoolean(false);
        crashlyticsInitializing = new AtomicBoolean(false);
        listeners = new CopyOnWriteArrayList<>();
        servicesStarted = false;
        backgroundSince = 0;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public boolean isAdAllowed() {
        // When the VPN check is on, ads are refused once more than 5 seconds (5 * 1000 ms) have
        // passed since onForeground or an activity pause stamped backgroundSince. A zero stamp
        // means no window is running.
        if (checkVpnEnabled && backgroundSince != 0 && (System.currentTimeMillis() - backgroundSince > 5 * 1000)) {
            return false;
        }
        // When the account and network checks all pass, the VPN check is switched off, so later
        // calls skip the window test and return false. The result reflects checkVpnEnabled, not
        // adCheckEnabled.
        if (checkVpnEnabled && AccountManager.isVip() && !NetworkHelper.isBusy() && !NetworkHelper.isActive(this) && AccountManager.isVipValid(this)) {
            checkVpnEnabled = false;
        }
        return checkVpnEnabled;
    }

    /**
     * Does nothing while the init task is running. Otherwise it reports install properties and
     * seeds the remote config from the current map.
     */
    public void initStats() {
        if (initializing.get()) {
            return;
        }

        reportInstallStats(AppPrefs.getFirstLaunchTimestamp(this));

        RemoteConfigStore.init(this, remoteConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the process check so views inflated in every process get the default font.
        initCalligraphy();
        // Only the process whose name equals the package name continues; other processes started
        // by the app stop here.
        if (!TextUtils.equals(AppHelper.getProcessName(this, Process.myPid()), getPackageName())) {
            return;
        }
        // A first launch that was never activated starts nothing here; onForeground starts
        // services later.
        servicesStarted = AppPrefs.isActivated(this);
        if (servicesStarted) {
            initServices();
        }
    }

    /**
     * 初始化crashlytics
     */
    private void initCrashlytics(Context context) {
        // Set before the build so initCrashlyticsIfNeeded sees a start in progress; both Fabric
        // callbacks clear it again.
        crashlyticsInitializing.set(true);
        CrashlyticsCore core = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();
        final Crashlytics crashlytics = new Crashlytics.Builder().core(core)
                .build();

        Fabric.Builder fabricBuilder = new Fabric.Builder(context);
        fabricBuilder.initializationCallback(new InitializationCallback<Fabric>() {
            @Override
            public void success(Fabric result) {
                crashlyticsInitializing.set(false);
            }

            @Override
            public void failure(Exception exception) {
                crashlyticsInitializing.set(false);
            }
        });
        fabricBuilder.kits(crashlytics);
        Fabric.with(fabricBuilder.build());
    }

    public boolean isServicesStarted() {
        return servicesStarted;
    }

    public boolean isInitializing() {
        return initializing.get();
    }

    /**
     * Called by each activity created while stats run; starts crash reporting if it is not up yet.
     */
    public void attachActivity(Activity activity) {
        initCrashlyticsIfNeeded(activity);
    }

    /**
     * An activity paused: the app counts as in the background from this time on, until an
     * activity starts again.
     */
    public void setLastPauseTime(long time) {
        if (checkVpnEnabled) {
            // Only recorded while the VPN check is on, matching the window test in isAdAllowed.
            backgroundSince = time;
        }
    }

    /**
     * false (an activity started) clears the background stamp; true stamps the current time.
     */
    public void setInBackground(boolean inBackground) {
        backgroundSince = inBackground ? System.currentTimeMillis() : 0;
    }

    public void onForeground() {
        if (checkVpnEnabled) {
            // Starts the 5-second window that isAdAllowed measures.
            backgroundSince = System.currentTimeMillis();
        }
        servicesStarted = true;
        // Persists activation so the next onCreate in the main process starts services at once.
        AppPrefs.setActivated(this);
        AppPrefs.saveActivateTime(this);
        initServices();
    }

    /**
     * 初始化其他服务
     */
    private void initServices() {
        // StatTracker is set up before InitTask is queued.
        StatTracker.init(this);
        // Set before the init task is queued, so isInitializing is already true while config
        // loading is still running.
        initializing.set(true);
        TaskExecutor.getInstance().execute(new InitTask(this));
        VpnAgent.initialize(this);
        AdManager.init(this);

        createNotificationChannels();
    }

    /**
     * 为android O准备的Notification channel
     */
    private void createNotificationChannels() {

        // Notification channels exist only from Android O on; older versions return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }

        // Only channels not yet registered are collected, so repeat calls create nothing new. Each
        // channel's id string is also used as its name.
        List<NotificationChannel> channels = new ArrayList<>();
        //Premium Offer
        String id0 = getString(R.string.messaging_channel_id_premium_offer);
        if (notificationManager.getNotificationChannel(id0) == null) {
            CharSequence name0 = getString(R.string.messaging_channel_id_premium_offer);
            String description0 = getString(R.string.channel_description_premium_offer);
            NotificationChannel channel0 = new NotificationChannel(id0, name0, NotificationManager.IMPORTANCE_DEFAULT);
            channel0.setDescription(description0);
            channels.add(channel0);
        }

        //Service Upgrade
        String id1 = getString(R.string.messaging_channel_id_service_upgrade);
        if (notificationManager.getNotificationChannel(id1) == null) {
            CharSequence name1 = getString(R.string.messaging_channel_id_service_upgrade);
            String description1 = getString(R.string.channel_description_service_upgrade);
            NotificationChannel channel1 = new NotificationChannel(id1, name1, NotificationManager.IMPORTANCE_DEFAULT);
            channel1.setDescription(description1);
            channels.add(channel1);
        }

        //Other Notifications
        String id2 = getString(R.string.messaging_channel_id_other_notifications);
        if (notificationManager.getNotificationChannel(id2) == null) {
            CharSequence name2 = getString(R.string.messaging_channel_id_other_notifications);
            // This channel is created without a description.
            NotificationChannel channel2 = new NotificationChannel(id2, name2, NotificationManager.IMPORTANCE_DEFAULT);
            channels.add(channel2);
        }

        // Skips the system call when all three channels already exist.
        if (!channels.isEmpty()) {
            notificationManager.createNotificationChannels(channels);
        }
    }

    public void removeListener(InitListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * crashlytics 尚未初始化时进行初始化
     */
    public void initCrashlyticsIfNeeded(Context context) {
        // Crashlytics starts here only if the init task is not running, Fabric is not running, and
        // no init is in flight.
        if (!initializing.get() && !Fabric.isInitialized() && !crashlyticsInitializing.get()) {
            // While InitTask is pending it is skipped, because InitTask.run calls initCrashlytics
            // itself without this check.
            initCrashlytics(context);
        }
    }

    /**
     * Shows a "vpn_timer_task" ad when the timer action arrives; registered by InitTask only for
     * non-VIP users.
     */
    private class VpnTimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), VpnActionNames.getTimerAction(context))) {
                try {
                    VpnAgent agent = VpnAgent.getInstance(context);
                    String countryCode = null;
                    // Flag stays null when no server is selected.
                    if (agent.getCurrentServer() != null) {
                        countryCode = agent.getCurrentServer().flag;
                    }
                    AdShow.Builder builder = new AdShow.Builder(getApplicationContext());
                    builder.setFlag(countryCode);
                    builder.setPlacement("vpn_timer_task");
                    builder.build().show();
                } catch (OutOfMemoryError error) {
                    AdShow.releaseMemory();
                }
            }
        }
    }

    public long getSessionStartTime() {
        return sessionStartTime;
    }

    public void setSessionStartTime(long sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
    }

    public void setCheckVpnEnabled(boolean checkVpnEnabled) {
        this.checkVpnEnabled = checkVpnEnabled;
        // Clearing the stamp means a new window only starts at the next pause or onForeground.
        backgroundSince = 0;
    }

    public void setAdCheckEnabled(boolean adCheckEnabled) {
        this.adCheckEnabled = adCheckEnabled;
    }

    public void addListener(InitListener listener) {
        // Null and already-registered listeners are ignored.
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        if (initializing.get()) {
            // Queued listeners are called on the InitTask thread at the end of run.
            listeners.add(listener);
        } else {
            //回调初始化已经完成
            listener.onAppInitialized();
        }
    }

    /**
     * more user info
     */
    private class InitTask implements Runnable, PriorityTask {
        private Context context;
        private Priority priority;

        private InitTask(Context context) {
            // getPriority returns this enum's ordinal for the executor to rank tasks.
            priority = Priority.IMMEDIATE;
            this.context = context.getApplicationContext();
        }

        private void loadServerConfigs() {
            // Country tests below are substring checks on a comma list, so "AE" matches
            // "IR,AE,QA".
            String country = DeviceUtils.getSimCountry(context);

            //load proxy server config
            if ("IR,AE,QA".contains(country)) {
                try {
                    String key = "NLRIcPpT/fCCAlP+5AEpQG6fbDlWT21xgVf7b5CtfjIo+CYNn2yYj+tQ8SBi5Tjd1O0YQfDgydinE21Wq1PPDg==";
                    // Decrypts the embedded Base64 blob with the app's key; any failure is printed
                    // and the proxy config is left out.
                    byte[] data = CryptoUtils.decrypt(context, Base64.decode(key, Base64.NO_WRAP), AppUtils.getDecryptKey(context), null);
                    if (data != null) {
                        String json = new String(data, "UTF-8");
                        remoteConfig.put("proxy_server_config", json);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            //load iap config
            if ("ID,PH,VN,MY,PK,IR".contains(country)) {
                // Fixed purchase offer JSON for the listed countries; it is added after the asset
                // files, so it replaces any asset value for this key.
                remoteConfig.put("iap_config", "{\"trial\":{\"enable\":false},\"introductory_config\":" +
                        "{\"product_id\":\"sub_monthly_id2\",\"introductory_price\":\"$0.99\",\"price\":\"$4.99\"},\"special_offer_config\":{\"product_id\":\"sub_1_month_id\",\"price\":\"$4.99\",\"saved_percent\":\"40%\"}}");
            }
        }

        @Override
        public int getPriority() {
            return priority.ordinal();
        }

        @Override
        public void run() {
            // Calls initCrashlytics directly, without the guard in initCrashlyticsIfNeeded.
            initCrashlytics(context);
            LegacyDataMigrator.migrateUser(context);

            String path = "configs/online_config_defaults.json";
            final String online_config = AppUtils.readAssetFile(context, path);
            if (!TextUtils.isEmpty(online_config)) {
                try {
                    // Each top-level key becomes its own map entry, with nested objects stored as
                    // JSON text; a parse error leaves entries already added and skips the rest.
                    JSONObject json = new JSONObject(online_config);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        remoteConfig.put(key, json.get(key).toString());
                    }
                } catch (Exception ignore) {
                }
            }

            //loadAdConfigs
            String banner_all_cfg_path = "configs/banner_all_config.json";
            final String banner_all_config = AppUtils.readAssetFile(context, banner_all_cfg_path);
            if (!TextUtils.isEmpty(banner_all_config)) {
                // Whole file content is stored under one key, unlike the flattened defaults.
                remoteConfig.put("banner_all_config", banner_all_config);
            }

            String adConfigPath = "platform_ad_config.json";
            String platform_ad_config = AppUtils.readAssetFile(context, adConfigPath);
            if (!TextUtils.isEmpty(platform_ad_config)) {
                remoteConfig.put("platform_ad_config", platform_ad_config);
            }

            //load platform ad_id config
            String adIdConfigPath = "platform_ad_id_config.json";
            final String platform_ad_id_config = AppUtils.readAssetFile(context, adIdConfigPath);
            if (!TextUtils.isEmpty(platform_ad_id_config)) {
                remoteConfig.put("platform_ad_id_config", platform_ad_id_config);
            }

            // Arabic selects the Arabic feedback file.
            String language = Locale.getDefault().getLanguage();
            // Any other language uses the default feedback file.
            String feedbackConfigPath = "ar".equalsIgnoreCase(language) ? "configs/feedback_ar.json" : "configs/feedback_default.json";
            String feedback_config = AppUtils.readAssetFile(context, feedbackConfigPath);
            if (!TextUtils.isEmpty(feedback_config)) {
                try {
                    JSONObject json = new JSONObject(feedback_config);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        // Feedback keys are put after the online defaults, so a shared key takes
                        // the feedback value.
                        String key = keys.next();
                        remoteConfig.put(key, json.get(key).toString());
                    }
                } catch (Exception ignore) {
                }
            }

            loadServerConfigs();

            long installTime = AppPrefs.getFirstLaunchTimestamp(context);
            if (installTime <= 0) {
                // With no stored first launch, now is used, so diff is 0 and day_installed becomes
                // "1".
                installTime = System.currentTimeMillis();
            }
            reportInstallStats(installTime);
            AccountManager.currentUser = AccountManager.loadUser(context);
            if (AccountManager.currentUser != null) {
                FirebaseAnalytics.getInstance(context).setUserId(String.valueOf(AccountManager.currentUser.userId));
            }

            // Called only after every put above, so RemoteConfigStore sees the complete map.
            RemoteConfigStore.initWithInstallTime(context, remoteConfig, installTime);

            if (!AccountManager.isVip()) {
                //订阅
                IntentFilter filter = new IntentFilter();
                filter.addAction(VpnActionNames.getTimerAction(context));
                registerReceiver(new VpnTimerReceiver(), filter);
            }
            // Listeners run before the flag is cleared, so they still see isInitializing as true.
            for (InitListener l : listeners) {
                //回调初始化已经完成
                l.onAppInitialized();
            }
            // Cleared last; from here initStats and initCrashlyticsIfNeeded run normally and
            // addListener calls back at once.
            initializing.set(false);
        }
    }

    private void reportInstallStats(long time) {
        // Installer package name, or "unknown" when none is reported.
        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        if (TextUtils.isEmpty(installer)) {
            installer = "unknown";
        }
        FirebaseAnalytics.getInstance(this).setUserProperty("installer", installer);
        FirebaseAnalytics.getInstance(this).setUserProperty("version_code", String.valueOf(DeviceUtils.getVersionCode(this)));
        FirebaseAnalytics.getInstance(this).setUserProperty("os_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        FirebaseAnalytics.getInstance(this).setUserProperty("sim_country_code", DeviceUtils.getSimCountry(this));
        String dayInstalled = "1";
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - time;
        // Whole days since time plus one. Example: 3 days 2 hours ago gives 3 + 1 = 4.
        long day = diff / (24 * 60 * 60 * 1000) + 1;

        //个数
        if (day > 0 && day <= 180) {
            dayInstalled = String.valueOf(day);
        } else {
            dayInstalled = "1000";
        }
        FirebaseAnalytics.getInstance(this).setUserProperty("day_installed", dayInstalled);

        // The IMSI property is set only when DeviceUtils returns a non-empty value.
        String imsi = DeviceUtils.getImsi(this);
        if (!TextUtils.isEmpty(imsi)) {
            FirebaseAnalytics.getInstance(this).setUserProperty("imsi", imsi);
        }
    }


    public void reportBackgroundEvent(Activity activity) {
        // VIP users never get the background ad.
        if (AccountManager.isVip()) {
            return;
        }

        // One suppressed background event consumes the skip and re-arms ads for the next one.
        if (!adCheckEnabled) {
            adCheckEnabled = true;
            return;
        }
        String countryCode = null;
        VpnAgent agent = VpnAgent.getInstance(activity);
        // The country flag is only sent while the VPN is connected.
        if (agent.isConnected() && agent.getCurrentServer() != null) {
            countryCode = agent.getCurrentServer().flag;
        }
        AdShow.Builder builder = new AdShow.Builder(activity);
        builder.setPlacement("go_to_background");
        builder.setFlag(countryCode);
        builder.build().show();
    }

    private void initCalligraphy() {
        // Interceptor applies the Quicksand default font to inflated views, with the fontPath
        // attribute overriding it per view.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/Quicksand-Medium.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
    }
}
