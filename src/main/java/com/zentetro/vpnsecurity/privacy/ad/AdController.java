/*
 * Decides when the main VPN activity shows full-screen, native and banner ads, and routes every
 * show request through a main-thread Handler. The constructor registers the controller as a
 * lifecycle observer, and it also listens for VPN status. Those callbacks update the shared flags
 * paused, adShown and inVpnTransition, which the handler checks before anything is shown. Ads are
 * fetched by placement through AdShow.Builder and preloaded through AdManager.Preloader. Primary
 * and secondary native ads open FullNativeAdActivity; other ads are shown in place with a listener
 * that resets session timing on close. The static lastConnectingAdTime and adInterval throttle
 * connect-related ads, and VIP accounts get no full ads.
 */
package com.zentetro.vpnsecurity.privacy.ad;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnStatusListener;
import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.BannerAdAgent;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.SimpleAdListener;
import co.mellevel.lib.ad.fullscreen.InterstitialNativeAd;
import co.mellevel.lib.ad.nativead.NativeAd;
import co.mellevel.lib.ad.nativead.PrimaryNativeAd;
import co.mellevel.lib.ad.nativead.SecondaryNativeAd;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.stat.config.RemoteConfigStore;
import co.mellevel.lib.stat.util.CountryUtils;

import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.activity.FullNativeAdActivity;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;
import com.zentetro.vpnsecurity.privacy.application.AppContext;
import com.zentetro.vpnsecurity.privacy.util.AppPrefs;
import com.zentetro.vpnsecurity.privacy.util.GuideHelper;
import com.zentetro.vpnsecurity.privacy.util.ToastUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.vpn.hub.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdController implements LifecycleObserver, VpnStatusListener {
    /**
     * Message what codes for uiHandler. MSG_SHOW_FULL_AD carries its placement kind in arg1 and
     * may carry a toast string in obj.
     */
    private static final int MSG_SHOW_FULL_AD = 1000;
    private static final int MSG_FINISH_APP = 1001;
    private static final int MSG_DISMISS_TIP = 1002;
    private static final int MSG_PRELOAD_FOREGROUND_AD = 1003;
    private static final int MSG_PRELOAD_CONNECTED_AD = 1004;

    /**
     * These values go in arg1 of a MSG_SHOW_FULL_AD message to choose the placement; they are
     * never used as a what code.
     */
    private static final int MSG_SHOW_CONNECTED_AD = 100;
    private static final int MSG_CONNECT_FAIL = 101;
    private static final int MSG_SHOW_CONNECTING_AD = 102;

    /**
     * Request code used when showReturnAd opens FullNativeAdActivity with startActivityForResult.
     */
    private static final int REQUEST_FULL_AD = 103;

    private VpnMainActivity activity;
    private VpnAgent vpnAgent;
    private ProgressDialog progressDialog;
    private BannerAdAgent bannerAgent;
    /**
     * Starts true so that nothing is shown before the first ON_RESUME.
     */
    private boolean paused = true;
    private boolean destroyed;
    /**
     * Set when any ad or the menu promotion is shown and cleared in onResume. Until then it blocks
     * connected, connect-fail and return ads.
     */
    private boolean adShown = false;
    /**
     * True from the start of a connect until it is connected, fails, disconnects or needs a
     * permission. A queued connected ad is dropped while this is true.
     */
    private boolean inVpnTransition = false;
    private boolean bannerOnTop;
    /**
     * Counts the non-zero delays getConnectDelay has handed out for the current attempt.
     * onConnecting resets it to 0.
     */
    private int connectAdCount = 0;
    /**
     * A guide dialog requested while paused is deferred here and shown by onResume.
     */
    private boolean showGuideOnResume = false;
    // 由远程配置 "sec_interval" 更新
    private static long adInterval = 1000 * 60;
    /**
     * A value of 0 means no connecting ad has been shown in this process. Being static, it is
     * shared by every instance.
     */
    private static long lastConnectingAdTime;
    /**
     * Bound to the main looper, so ad display and dialog work run on the UI thread whichever
     * thread sends the message.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_FULL_AD:
                    if (!AccountManager.isVip()) {
                        // The server flag is passed only while connected to a known server;
                        // otherwise it is null.
                        String flag = vpnAgent.isConnected() && vpnAgent.getCurrentServer() != null ? vpnAgent.getCurrentServer().flag : null;
                        BaseAd ad;
                        // Picks the placement from arg1. Any other value, in practice
                        // MSG_SHOW_CONNECTED_AD, requests the connected_cached and connected
                        // placements.
                        if (msg.arg1 == MSG_SHOW_CONNECTING_AD) {
                            AdShow.Builder builder = new AdShow.Builder(activity);
                            builder.setFlag(flag);
                            builder.setPlacement("connecting");
                            ad = builder.build().getAd();
                        } else if (msg.arg1 == MSG_CONNECT_FAIL) {
                            AdShow.Builder builder = new AdShow.Builder(activity);
                            builder.setFlag(flag);
                            builder.setPlacement("connect_fail");
                            ad = builder.build().getAd();
                        } else {
                            AdShow.Builder builder = new AdShow.Builder(activity);
                            builder.setFlag(flag);
                            builder.setPlacements("connected_cached", "connected");
                            ad = builder.build().getAd();
                        }

                        // A connected-ad request (MSG_SHOW_CONNECTED_AD) is dropped if a new
                        // connect has started since it was queued. Nothing is shown while the
                        // activity is paused.
                        if (ad != null && !paused && !(msg.arg1 == MSG_SHOW_CONNECTED_AD && inVpnTransition)) {
                            if (msg.arg1 == MSG_SHOW_CONNECTING_AD) {
                                // Starts the adInterval window that throttles tryConnectFailAd,
                                // scheduleConnectedAd, isAdDue and getConnectDelay.
                                lastConnectingAdTime = System.currentTimeMillis();
                            }
                            // Native ads are rendered by their own activity, which receives the
                            // placement name. adShown is set right away because no listener is
                            // attached on this path.
                            if (ad instanceof PrimaryNativeAd || ad instanceof SecondaryNativeAd) {
                                adShown = true;

                                Intent intent = new Intent(activity, FullNativeAdActivity.class);
                                intent.putExtra("placement_name", ad.getPlacementName());
                                if (msg.obj instanceof String) {
                                    intent.putExtra("toast", (String) msg.obj);
                                }
                                activity.startActivity(intent);
                            } else {
                                // Copied into final locals so the anonymous listener can read them
                                // after this message has been handled.
                                final boolean showFailTips = msg.arg1 == MSG_CONNECT_FAIL;
                                final String toast = msg.obj instanceof String ? (String) msg.obj : null;
                                ad.setAdListener(new SimpleAdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        super.onAdClosed();

                                        ((AppContext) activity.getApplication()).setSessionStartTime(System.currentTimeMillis());
                                        ((AppContext) activity.getApplication()).setAdCheckEnabled(true);
                                        AppPrefs.setLastShowFullAdTime(activity);
                                        // After a connect-fail ad closes, either the guide dialog
                                        // is shown (deferred if paused) or the stored count of
                                        // connect-fail ads is incremented.
                                        if (showFailTips) {
                                            if (GuideHelper.shouldShowGuideCard(activity)) {
                                                if (paused) {
                                                    showGuideOnResume = true;
                                                } else {
                                                    activity.showConfirmDialog();
                                                }
                                            } else {
                                                int times = AppPrefs.getConnectFailAdTimes(activity);
                                                AppPrefs.setConnectFailAdTimes(activity, times + 1);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onAdShown() {
                                        super.onAdShown();
                                        adShown = true;
                                        ((AppContext) activity.getApplication()).setAdCheckEnabled(false);
                                        if (!TextUtils.isEmpty(toast)) {
                                            ToastUtils.showToastText(activity, toast);
                                        }
                                    }
                                });
                                ad.show();
                            }
                        } else if (msg.arg1 == MSG_CONNECT_FAIL
                                && !paused
                                && GuideHelper.shouldShowGuideCard(activity)) {
                            activity.showConfirmDialog();
                        }
                    }
                    break;
                case MSG_DISMISS_TIP:
                    // Dismiss can throw if the dialog's window is already gone; such errors are
                    // ignored.
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                // Sent by showExitAd, either as a fallback timer or after the exit tip.
                case MSG_FINISH_APP:
                    activity.finish();
                    break;
                case MSG_PRELOAD_FOREGROUND_AD: {
                    // Preloads the back_to_foreground placement so a later return to the app may
                    // find an ad ready.
                    String flag = (vpnAgent.isConnected() && vpnAgent.getCurrentServer() != null) ? vpnAgent.getCurrentServer().flag : null;
                    AdManager.Preloader builder = new AdManager.Preloader(activity);
                    builder.setFlag(flag);
                    builder.setPlacement("back_to_foreground");
                    builder.build().load();
                    break;
                }
                case MSG_PRELOAD_CONNECTED_AD: {
                    // Unlike the other branches, this uses the current server's flag even when not
                    // connected.
                    String flag = vpnAgent.getCurrentServer() != null ? vpnAgent.getCurrentServer().flag : null;
                    // A string in obj adds one extra placement next to vpn_connected. onStart
                    // sends connected_cached and will_disconnect; onConnected sends none.
                    if (msg.obj instanceof String) {
                        String placement = (String) msg.obj;
                        AdManager.Preloader builder = new AdManager.Preloader(activity);
                        builder.setFlag(flag);
                        builder.setPlacement("vpn_connected");
                        builder.setExtraPlacements(new String[]{placement});
                        builder.build().load();
                    } else {
                        AdManager.Preloader builder = new AdManager.Preloader(activity);
                        builder.setFlag(flag);
                        builder.setPlacement("vpn_connected");
                        builder.build().load();
                    }
                    break;
                }
            }
        }
    };
    /**
     * A tap on the menu promotion counts as a shown ad, which suppresses full ads until the next
     * resume.
     */
    private View.OnClickListener menuAdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adShown = true;
            StatTracker.logEvent(activity, "menu_ad_click");
            GuideHelper.openPromotionApp(activity);
        }
    };

    /**
     * Listener for return ads shown in place. Closing the ad resets session timing and then calls
     * activity.scheduleConnect.
     */
    private SimpleAdListener adCallback = new SimpleAdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            ((AppContext) activity.getApplication()).setSessionStartTime(System.currentTimeMillis());
            ((AppContext) activity.getApplication()).setAdCheckEnabled(true);
            AppPrefs.setLastShowFullAdTime(activity);
            activity.scheduleConnect();
        }

        @Override
        public void onAdShown() {
            super.onAdShown();
            adShown = true;
            ((AppContext) activity.getApplication()).setAdCheckEnabled(false);
        }
    };

    @SuppressLint("MissingPermission")
    public AdController(VpnMainActivity mainActivity, String tag) {
        this.activity = mainActivity;
        vpnAgent = VpnAgent.getInstance(mainActivity);
        // The top-banner layout decides whether a banner is created while connected and whether it
        // is refreshed on connect.
        bannerOnTop = mainActivity.getResources().getBoolean(R.bool.banner_top);
        // VIP status is read once here to either initialise or release AdManager and tag the
        // analytics user property.
        if (!AccountManager.isVip()) {
            AdManager.init(activity);
            FirebaseAnalytics.getInstance(activity).setUserProperty("profit_type", "ad_show");
        } else {
            AdManager.release();
            FirebaseAnalytics.getInstance(activity).setUserProperty("profit_type", "premium_plan");
        }

        // 在主线程中注册 lifecycle 观察者
        if (Looper.myLooper() == Looper.getMainLooper()) {
            activity.getLifecycle().addObserver(this);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getLifecycle().addObserver(AdController.this);
                }
            });
        }
    }

    /**
     * For a country in show_ad_config's countries list, the ad is due when show_without_limit is
     * set or the interval has passed. Example: show_interval_secs 30 and the last full ad 45 s ago
     * gives diff 45000 > 30000, so it returns true. Otherwise the general rule at the end applies.
     */
    private boolean isAdDue() {
        if (AccountManager.isVip()) {
            return false;
        }
        JSONObject config = RemoteConfigStore.getConfig("show_ad_config");
        long diff = System.currentTimeMillis() - AppPrefs.getLastShowFullAdTime(activity);

        if (config != null) {
            JSONArray countries = config.optJSONArray("countries");
            if (countries != null) {
                String countryCode = CountryUtils.getCountryCode(activity);
                for (int i = 0; i < countries.length(); i++) {
                    String listedCode = countries.optString(i);
                    // The match ignores case, and empty list entries are skipped.
                    if (!TextUtils.isEmpty(listedCode) && listedCode.equalsIgnoreCase(countryCode)) {
                        boolean alwaysShow = config.optBoolean("show_without_limit", false);
                        if (alwaysShow) {
                            return true;
                        } else {
                            // Defaults to 30 seconds when the key is missing.
                            int secs = config.optInt("show_interval_secs", 30);
                            if (diff > secs * 1000) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // General rule: more than 30 s since the last full ad, the VPN connected, and either no
        // connecting ad yet or adInterval elapsed since it.
        return diff > 30000
                && vpnAgent.isConnected()
                && (lastConnectingAdTime == 0 || System.currentTimeMillis() - lastConnectingAdTime > adInterval);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        destroyed = false;
        vpnAgent.addStatusListener(this);
        // No banner agent is created for VIP users or when already connected with the banner on
        // top, so refreshBanner and onConnected do nothing then.
        if (!AccountManager.isVip() && (!vpnAgent.isConnected() || !bannerOnTop)) {
            bannerAgent = new BannerAdAgent(activity);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Two staggered preloads, at 200 ms and 1500 ms, warm the connected_cached and
        // will_disconnect placements when the app starts while connected.
        if (!AccountManager.isVip() && vpnAgent.isConnected()) {
            Message msg = Message.obtain();
            msg.obj = "connected_cached";
            msg.what = MSG_PRELOAD_CONNECTED_AD;
            uiHandler.sendMessageDelayed(msg, 200);

            Message msg2 = Message.obtain();
            msg2.obj = "will_disconnect";
            msg2.what = MSG_PRELOAD_CONNECTED_AD;
            uiHandler.sendMessageDelayed(msg2, 1500);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        ((AppContext) activity.getApplication()).reportBackgroundEvent(activity);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // destroyed keeps showTipDialog from showing on a dead window, and removing the listener
        // stops VPN callbacks into this instance.
        destroyed = true;
        vpnAgent.removeStatusListener(this);

        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        // Removes the observer last, after the dialog cleanup.
        activity.getLifecycle().removeObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        paused = true;
        // Drops any stale deferred guide request; only one set during this pause will be shown on
        // the next resume.
        showGuideOnResume = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        paused = false;
        // Each resume makes ads eligible again.
        adShown = false;

        if (showGuideOnResume) {
            showGuideOnResume = false;
            activity.showConfirmDialog();
        }
    }

    public void tryConnectFailAd() {
        // Returns early if an ad was shown since resume, the activity is paused, or a connecting
        // ad was shown within adInterval. Example: adInterval 60000 and a connecting ad 20 s ago
        // means no connect-fail ad.
        if (adShown || paused || !(lastConnectingAdTime == 0 || System.currentTimeMillis() - lastConnectingAdTime > adInterval)) {
            return;
        }

        // Prefers a connect-fail ad; otherwise it falls back to the guide dialog when one is due.
        if (GuideHelper.shouldShowAbnormalAd(activity)) {
            Message msg = Message.obtain();
            msg.arg1 = MSG_CONNECT_FAIL;
            msg.what = MSG_SHOW_FULL_AD;
            uiHandler.sendMessage(msg);
        } else if (GuideHelper.shouldShowGuideCard(activity)) {
            activity.showConfirmDialog();
        }
    }

    public void markAdShown() {
        // Lets the activity suppress full ads until the next resume.
        adShown = true;
    }

    public void scheduleConnectedAd() {
        // Delayed by 300 ms. The handler still drops the message if a new connect started or the
        // activity paused in the meantime.
        if (!adShown && (lastConnectingAdTime == 0 || System.currentTimeMillis() - lastConnectingAdTime > adInterval)) {
            Message msg = Message.obtain();
            msg.arg1 = MSG_SHOW_CONNECTED_AD;
            msg.what = MSG_SHOW_FULL_AD;
            uiHandler.sendMessageDelayed(msg, 300);
        }
    }

    /**
     * @return 成功发起，则返回 true
     */
    public boolean showExitAd() {
        // Only non-native ads are shown at exit; a native ad or no ad returns false so the caller
        // handles the exit itself.
        if (isAdDue()) {
            String flag = vpnAgent.isConnected() && vpnAgent.getCurrentServer() != null ? vpnAgent.getCurrentServer().flag : null;
            AdShow.Builder builder = new AdShow.Builder(activity);
            builder.setFlag(flag);
            builder.setPlacements("connected_cached", "app_exit");
            final BaseAd ad = builder.build().getAd();
            if (ad != null) {
                if (!(ad instanceof NativeAd)) {
                    ad.setAdListener(new SimpleAdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();

                            ((AppContext) activity.getApplication()).setAdCheckEnabled(true);
                            // Once the ad closes, the exit tip is shown and the app finishes 1.5 s
                            // later. If the tip could not be shown, it finishes at once.
                            boolean showed = showTipDialog(activity.getString(R.string.exit_app_tip));
                            if (showed) {
                                uiHandler.sendEmptyMessageDelayed(MSG_FINISH_APP, 1500); // 1.5 秒后结束App
                            } else {
                                uiHandler.sendEmptyMessage(MSG_FINISH_APP);
                            }

                            AppPrefs.setLastShowFullAdTime(activity);
                        }

                        @Override
                        public void onAdShown() {
                            super.onAdShown();
                            // Cancels the 2 s fallback below so the activity is not finished while
                            // the ad is on screen.
                            uiHandler.removeMessages(MSG_FINISH_APP);
                            adShown = true;
                            ((AppContext) activity.getApplication()).setAdCheckEnabled(false);
                        }
                    });

                    ad.show();
                    // Fallback: if the ad does not report being shown within 2 s, the activity
                    // finishes anyway.
                    uiHandler.sendEmptyMessageDelayed(MSG_FINISH_APP, 2000); // 2秒后结束APP
                    return true;
                }
            }
        }
        return false;
    }

    public void refreshBanner() {
        if (bannerAgent != null) {
            bannerAgent.refresh();
        }
    }

    /**
     * @return 成功发起广告则返回 true；未到展示时机时返回 !retryWhenFail
     */
    public boolean showReturnAd(boolean retryWhenFail) {
        // The session start is reset whenever a full ad closes, so this measures time since the
        // last ad or session start.
        long sessionStartTimestamp = ((AppContext) activity.getApplication()).getSessionStartTime();
        long passed = System.currentTimeMillis() - sessionStartTimestamp;

        // Example: a session that started 20 s ago gives passed 20000 < 30000. It preloads the
        // return placement and returns !retryWhenFail without showing.
        if (passed < 30 * 1000 || adShown) {
            if (!AccountManager.isVip()) {
                uiHandler.sendEmptyMessageDelayed(MSG_PRELOAD_FOREGROUND_AD, 1500);
            }
            return !retryWhenFail;
        }

        final String flag = vpnAgent.isConnected() && vpnAgent.getCurrentServer() != null ? vpnAgent.getCurrentServer().flag : null;
        AdShow.Builder builder = new AdShow.Builder(activity);
        builder.setFlag(flag);
        builder.setPlacement("return_app");
        final BaseAd ad = builder.build().getAd();

        // Preloads the next back_to_foreground ad whether or not this one gets shown.
        if (!AccountManager.isVip()) {
            uiHandler.sendEmptyMessageDelayed(MSG_PRELOAD_FOREGROUND_AD, 1500);
        }

        if (ad != null && !AccountManager.isVip()) {
            // InterstitialNativeAd is shown directly like a non-native ad, with adCallback
            // attached.
            if (!(ad instanceof NativeAd) || ad instanceof InterstitialNativeAd) {
                ad.setAdListener(adCallback);

                // The loading tip stays up for 1 s, and the ad is shown after the same 1 s delay;
                // any exception from show is logged.
                boolean showed = showTipDialog(activity.getString(R.string.app_loading_tip));
                if (showed) {
                    uiHandler.sendEmptyMessageDelayed(MSG_DISMISS_TIP, 1000);
                }
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ad.show();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                }, 1000);
                return true;
            } else if (ad instanceof PrimaryNativeAd || ad instanceof SecondaryNativeAd) {

                boolean showed = showTipDialog(activity.getString(R.string.app_loading_tip));
                if (showed) {
                    uiHandler.sendEmptyMessageDelayed(MSG_DISMISS_TIP, 1000);
                }

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(activity, FullNativeAdActivity.class);
                            intent.putExtra("placement_name", "return_app");
                            activity.startActivityForResult(intent, REQUEST_FULL_AD);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                }, 1000);
                return true;
            }
        }

        return false;
    }

    /**
     * One dialog is created lazily and reused. It returns true only if this call actually showed
     * it, and false if destroyed, already showing or show throws.
     */
    private boolean showTipDialog(String tip) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            // The tip cannot be dismissed by the user, only by MSG_DISMISS_TIP, onDestroy or the
            // app finishing.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        // The message is updated even when the dialog is already showing.
        progressDialog.setMessage(tip);
        try {
            if (!destroyed && !progressDialog.isShowing()) {
                progressDialog.show();
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    public void onPermissionRequest(Intent intent) {
        // A permission prompt interrupts the connect, so the transition is over.
        inVpnTransition = false;
    }

    @Override
    public boolean interceptConnect(VpnServer server) {
        return false;
    }

    @Override
    public void onConnecting(VpnServer server) {
        // A new connect resets the delay counter and may queue a connecting ad.
        inVpnTransition = true;
        activity.connected = false;
        connectAdCount = 0;
        showConnectingAd(server);
    }

    @Override
    public void onDisconnected(VpnServer server) {
        inVpnTransition = false;
        // Rebuilds the options menu so it reflects the disconnected state.
        activity.invalidateOptionsMenu();

        if (activity.currentServer == null && activity.connected) {
            activity.connected = false;
        } else {
            activity.connected = false;
        }
    }

    @Override
    public void onStartConnect() {
        inVpnTransition = true;
        activity.connected = false;
    }

    @Override
    public void onError(int error, String msg) {
        inVpnTransition = false;
        activity.connected = false;
    }

    @Override
    public boolean handleConnectError(int code, String message) {
        return false;
    }

    @Override
    public void onConnected(VpnServer server) {
        activity.connected = true;
        inVpnTransition = false;
        activity.invalidateOptionsMenu();
        if (!AccountManager.isVip()) {
            // Preloads only the vpn_connected placement, one second after connecting.
            uiHandler.sendEmptyMessageDelayed(MSG_PRELOAD_CONNECTED_AD, 1000);
        }

        // A top banner is refreshed on connect; a banner without top placement is left as is.
        if (bannerAgent != null && bannerOnTop) {
            bannerAgent.refresh();
        }
    }

    @Override
    public long getConnectDelay(VpnServer server) {
        // Returns how many ms to hold the connect so a connected ad can finish loading. It only
        // applies to non-VIP users on ipsec servers.
        if (AccountManager.isVip() || server == null || !TextUtils.equals(server.protocol, "ipsec")) {
            return 0L;
        }

        if (lastConnectingAdTime > 0 && System.currentTimeMillis() - lastConnectingAdTime < adInterval) {
            return 0L;
        }

        // 已有可用的连接广告时不延迟
        if (AdShow.hasCachedAd("connected_cached", "connected")) {
            return 0L;
        }

        // On the first call (count 0), delay only when a first-connect delay, a rate guide or a
        // connect delay is due; later calls skip this check.
        if (connectAdCount <= 0 && !AppPrefs.shouldDelayFirstConnect(activity) && !GuideHelper.shouldShowRateGuide(activity) && !AppPrefs.shouldDelayConnect(activity)) {
            return 0L;
        }

        // No delay once more than 10 s have passed since activity.connectedAt.
        long elapsed = System.currentTimeMillis() - activity.connectedAt;
        if (elapsed > 10000L) {
            return 0L;
        }

        boolean anyLoading = false;
        List<BaseAd> connectedAds = AdManager.getAds("connected");
        if (connectedAds != null) {
            for (BaseAd ad : connectedAds) {
                if (ad.isLoading()) {
                    anyLoading = true;
                    break;
                }
            }
        }

        // Waiting only helps while some connected ad is still loading.
        if (!anyLoading) {
            return 0L;
        }

        // 每次重试的延迟逐步缩短
        if (connectAdCount == 0) {
            connectAdCount += 1;
            return 2000L;
        } else if (connectAdCount == 1) {
            connectAdCount += 1;
            return 1500L;
        } else if (connectAdCount == 2 || connectAdCount == 3) {
            connectAdCount += 1;
            return 1000L;
        }

        return 0L;
    }

    private void showConnectingAd(VpnServer server) {
        if (AccountManager.isVip() || server == null) {
            return;
        }

        JSONObject config = RemoteConfigStore.getConfig("connecting_ad_config2");
        if (config == null) {
            return;
        }

        // optInt returns 0 when connected_times is missing, so no minimum connection count applies
        // then.
        int limit = config.optInt("connected_times");
        if (AppPrefs.getConnectedCount(activity) < limit) {
            return;
        }

        // Enabled if the device country is in local_codes, otherwise if the server flag is in
        // server_codes.
        String countryCode = CountryUtils.getCountryCode(activity);
        boolean enabled = false;
        JSONArray localCodes = config.optJSONArray("local_codes");
        if (localCodes != null) {
            for (int i = 0; i < localCodes.length(); i++) {
                if (TextUtils.equals(countryCode, localCodes.optString(i))) {
                    enabled = true;
                    break;
                }
            }
        }

        if (!enabled) {
            JSONArray serverCodes = config.optJSONArray("server_codes");
            if (serverCodes != null) {
                for (int i = 0; i < serverCodes.length(); i++) {
                    if (TextUtils.equals(server.flag, serverCodes.optString(i))) {
                        enabled = true;
                        break;
                    }
                }
            }
        }

        // Updated on every call, even when disabled. Because it is static, it changes every
        // throttle check; sec_interval 45 gives 45000 ms.
        adInterval = config.optInt("sec_interval", 60) * 1000L;
        // With lastConnectingAdTime 0, the elapsed time is the whole clock value, so the first
        // connecting ad passes this check.
        if (!enabled || System.currentTimeMillis() - lastConnectingAdTime < adInterval) {
            return;
        }
        // optString gives an empty string when the key is missing, and only a non-empty toast is
        // attached.
        String toast = config.optString("toast");
        Message msg = Message.obtain();
        msg.arg1 = MSG_SHOW_CONNECTING_AD;
        msg.what = MSG_SHOW_FULL_AD;
        if (!TextUtils.isEmpty(toast)) {
            msg.obj = toast;
        }
        uiHandler.sendMessage(msg);
    }

    @Override
    public void onPrepared() {

    }

    public void updateAdMenuItem(Menu menu) {
        MenuItem menuAdBonus = menu.findItem(R.id.menuAd);
        if (menuAdBonus == null) {
            return;
        }

        // The promotion item is hidden when disconnected or when GuideHelper cannot set it up.
        if (!vpnAgent.isConnected() || !GuideHelper.setupMenuPromotion(activity, menuAdBonus, menuAdClickListener)) {
            menuAdBonus.setVisible(false);
        }
    }
}
