/*
 * Ties the VPN agent's state to the main screen: each status callback and most user actions end in
 * refreshState, which reads the agent and redraws the text, progress animation, server and drawer
 * entries. A connect can be deferred through pendingConnect. scheduleConnect is the one place that
 * consumes it, and it does nothing while the splash overlay (outsideView) is visible, so the
 * upgrade prompt, the full-screen ad result and onDisconnected each call it when they finish. The
 * flags screenOpened, pausedOnly and returning tell a return from the background, which brings the
 * return ad or the splash, apart from coming back from a screen this activity opened. Banners
 * arrive through the BannerAdCallback methods; AdController, created after the views, handles the
 * other ads.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnStatusListener;
import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.ad.BannerAdCallback;
import co.mellevel.lib.ad.admob.AdmobBannerAd;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.fb.FbBannerAd;
import co.mellevel.lib.ad.fb.FbNativeAd;
import co.mellevel.lib.model.VpnServer;

import com.android.billingclient.api.BillingClient;
import com.sollalor.mediation.adview.NativeBackpressAdView;
import com.zentetro.vpnsecurity.privacy.activity.iap.VipGuideActivity;
import com.zentetro.vpnsecurity.privacy.ad.AdController;
import com.zentetro.vpnsecurity.privacy.application.AppContext;
import com.zentetro.vpnsecurity.privacy.billing.BillingAgent;
import com.zentetro.vpnsecurity.privacy.core.ConnectFailDialog;
import com.zentetro.vpnsecurity.privacy.core.ProgressAnimationHelper;
import com.zentetro.vpnsecurity.privacy.core.PromoDialogs;
import com.zentetro.vpnsecurity.privacy.fragment.DisconnectAdDialogFragment;
import com.zentetro.vpnsecurity.privacy.fragment.RatingFragment;
import com.zentetro.vpnsecurity.privacy.fragment.SplashFragment;
import com.zentetro.vpnsecurity.privacy.util.AppHelper;
import com.zentetro.vpnsecurity.privacy.util.AppPrefs;
import com.zentetro.vpnsecurity.privacy.util.GuideHelper;
import com.zentetro.vpnsecurity.privacy.views.HareImageView;
import com.vpn.hub.R;

/**
 * The main screen: connect button and state, chosen server, drawer of the other screens, the
 * return splash overlay, the rating card and the dialogs around connecting.
 */
public class VpnMainActivity extends BaseActivity implements BannerAdCallback {
    /**
     * Also handed to AdController in onCreate.
     */
    private static final String TAG = "VpnMainActivity";

    /**
     * onActivityResult routes each result by these codes, so they must stay distinct from each
     * other and from REQUEST_FULL_AD.
     */
    private static final int REQUEST_VPN_PERMISSION = 100;
    private static final int REQUEST_SERVERS = 101;
    private static final int REQUEST_BYPASS = 102;
    // The request code AdController uses for the full-screen return ad.
    private static final int REQUEST_FULL_AD = 103;

    /**
     * Display states that refreshState derives from the agent; only their equality matters.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /** Mirror of the VPN state; AdController writes it too. */
    public boolean connected;
    /** The server the user chose, or null for the fastest (auto-selected) one. */
    public VpnServer currentServer;
    /** When the current connect attempt started, in ms. */
    public long connectedAt;

    private VpnAgent vpnAgent;
    private AdController adController;
    private DrawerLayout drawerLayout;
    private TextView stateTextView;
    private TextView connectButton;
    private ImageView hareImageView;
    private HareImageView hareAnimView;
    private ProgressBar progressBar;
    private ObjectAnimator progressAnimator;
    private ImageView serverFlagView;
    private TextView serverNameView;
    private View outsideView;
    private NativeBackpressAdView backpressAdView;
    private ConstraintLayout bannerContainer;
    private View drawerVip;
    private View drawerRate;

    /**
     * -1 matches no state, so the first refreshState always takes the animation branch; a fresh
     * idle screen animates to 0 over 300 ms.
     */
    private int shownState = -1;
    /** A connect waits here for the splash, an ad or a disconnect to finish. */
    private boolean pendingConnect;
    /** Set when this screen opens another one, so coming back is not taken as a return to the app. */
    private boolean screenOpened;
    /** Set on pause and cleared on stop: a resume then ends a screen that only paused this one. */
    private boolean pausedOnly;
    /**
     * Set by onRestart for onStart to consume once; true only when no screen of ours was opened
     * before the stop.
     */
    private boolean returning;

    /**
     * Registered in onCreate and removed in onDestroy; its callbacks redraw the state and drive
     * the waiting connect and the failure dialogs.
     */
    private final VpnStatusListener statusListener = new VpnStatusListener() {
        @Override
        public void onPermissionRequest(Intent intent) {
            try {
                // Goes through the overridden startActivityForResult, so screenOpened is set and
                // coming back from the consent screen is not taken as a return to the app.
                startActivityForResult(intent, REQUEST_VPN_PERMISSION);
            } catch (ActivityNotFoundException e) {
                // No system screen to grant VPN rights: the device cannot run a VPN.
                PromoDialogs.showUnsupportedDialog(VpnMainActivity.this);
            }
        }

        @Override
        public boolean interceptConnect(VpnServer server) {
            return false;
        }

        @Override
        public void onConnecting(VpnServer server) {
            refreshState();
        }

        @Override
        public void onDisconnected(VpnServer server) {
            refreshState();
            // Continues a server switch or a reconnect that waited for this disconnect.
            scheduleConnect();
        }

        @Override
        public void onStartConnect() {
            refreshState();
        }

        @Override
        public void onError(int error, String msg) {
            // Counts failures in a row: onConnected resets it to 0, and showRetryDialog reads it.
            AppPrefs.setConnectFailTimes(VpnMainActivity.this, AppPrefs.getConnectFailTimes(VpnMainActivity.this) + 1);
            refreshState();
            // The promo retry card comes first; the connect-fail ad is tried only when the card
            // was not shown.
            if (!showRetryDialog()) {
                adController.tryConnectFailAd();
            }
        }

        @Override
        public boolean handleConnectError(int code, String message) {
            return false;
        }

        @Override
        public void onConnected(VpnServer server) {
            AppPrefs.setConnectFailTimes(VpnMainActivity.this, 0);
            // Running total of successful connects; nothing here resets it.
            AppPrefs.setConnectedCount(VpnMainActivity.this, AppPrefs.getConnectedCount(VpnMainActivity.this) + 1);
            refreshState();
            // AdController decides whether and when the post-connect ad shows.
            adController.scheduleConnectedAd();
            // The card needs both the guide's condition and canShowRate: not cancelled, not
            // already rated, and the rate dialog allowed.
            if (GuideHelper.shouldShowRateGuide(VpnMainActivity.this) && canShowRate()) {
                showRateCard("connected");
            }
        }

        @Override
        public long getConnectDelay(VpnServer server) {
            return 0;
        }

        @Override
        public void onPrepared() {
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Every click closes the drawer first, so a drawer entry leaves it closed behind the
            // screen it opens.
            drawerLayout.closeDrawer(GravityCompat.START);
            if (id == R.id.connectButton) {
                // The button has three roles by state: disconnect (behind the ad dialog), cancel a
                // connect in progress, or connect.
                if (vpnAgent.isConnected()) {
                    showDisconnectAds();
                } else if (vpnAgent.isConnecting()) {
                    // Cancelling a connect in progress needs no confirmation, unlike a disconnect.
                    vpnAgent.disconnect();
                    refreshState();
                } else {
                    connect();
                }
            } else if (id == R.id.serverLayout || id == R.id.drawerServers) {
                // The result comes back under REQUEST_SERVERS with the chosen server, followed by
                // a reconnect.
                startActivityForResult(new Intent(VpnMainActivity.this, SimpleServersActivity.class), REQUEST_SERVERS);
            } else if (id == R.id.drawerSettings) {
                startActivity(new Intent(VpnMainActivity.this, SettingsActivity.class));
            } else if (id == R.id.drawerBypass) {
                // Its result leads to a reconnect only while connected.
                startActivityForResult(new Intent(VpnMainActivity.this, BypassVpnActivity.class), REQUEST_BYPASS);
            } else if (id == R.id.drawerFaq) {
                startActivity(new Intent(VpnMainActivity.this, FaqActivity.class));
            } else if (id == R.id.drawerShare) {
                startActivity(new Intent(VpnMainActivity.this, ShareActivity.class));
            } else if (id == R.id.drawerVip) {
                GuideHelper.startIapActivity(VpnMainActivity.this, "drawer");
            } else if (id == R.id.drawerFeedback) {
                AppHelper.openFeedback(VpnMainActivity.this);
            } else if (id == R.id.drawerRate) {
                showRateCard("drawer");
            }
        }
    };

    private final PromoDialogs.UpgradeListener upgradeListener = new PromoDialogs.UpgradeListener() {
        @Override
        public void onDismiss() {
            // Runs the auto-connect that the upgrade prompt held back in onPostCreate or
            // dismissSplash.
            scheduleConnect();
        }

        @Override
        public void onUpgrade() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On the first run the services wait for the app to come to the foreground.
        AppContext app = (AppContext) getApplication();
        // Starts the services once, only if the application has not already done so.
        if (!app.isServicesStarted()) {
            app.onForeground();
        }
        // 0 means no first launch is stored, so the stamp is written only once.
        if (AppPrefs.getFirstLaunchTimestamp(this) == 0) {
            AppPrefs.setFirstLaunchTimestamp(this);
        }

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawerLayout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.main_drawer_open, R.string.main_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        stateTextView = findViewById(R.id.stateTextView);
        connectButton = findViewById(R.id.connectButton);
        hareImageView = findViewById(R.id.hareImageView);
        hareAnimView = findViewById(R.id.hareAnimView);
        progressBar = findViewById(R.id.connectProgressBar);
        serverFlagView = findViewById(R.id.serverFlagView);
        serverNameView = findViewById(R.id.serverNameView);
        // The container the splash fragment fills; its visibility is what scheduleConnect and
        // onBackPressed test.
        outsideView = findViewById(R.id.outsideView);
        backpressAdView = findViewById(R.id.backpressAdView);
        // Gone until a back press; not in the layout, whose attributes its inner ad view takes too.
        backpressAdView.setVisibility(View.GONE);
        bannerContainer = findViewById(R.id.bannerContainer);
        drawerVip = findViewById(R.id.drawerVip);
        drawerRate = findViewById(R.id.drawerRate);
        // Every id here shares clickListener, which dispatches on the view id.
        int[] clickable = {R.id.connectButton, R.id.serverLayout, R.id.drawerServers, R.id.drawerSettings,
                R.id.drawerBypass, R.id.drawerFaq, R.id.drawerShare, R.id.drawerVip, R.id.drawerFeedback,
                R.id.drawerRate};
        for (int id : clickable) {
            findViewById(id).setOnClickListener(clickListener);
        }

        vpnAgent = VpnAgent.getInstance(this);
        // Added before the first refreshState, so a change between the two still reaches the
        // screen.
        vpnAgent.addStatusListener(statusListener);
        // Created after the views: it registers itself and its banner agent fills bannerContainer.
        adController = new AdController(this, TAG);
        // Draws the initial state; shownState is -1, so the progress animation is set up too.
        refreshState();
    }

    /**
     * The launch dialogs and the auto-connect wait until AdController has registered (after
     * onCreate).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only on a fresh start: after recreation, such as a rotation, the dialogs and the
        // auto-connect are not repeated.
        if (savedInstanceState == null) {
            if (PromoDialogs.isWarningNeeded(this)) {
                // The warning replaces the auto-connect: pendingConnect stays false.
                PromoDialogs.showCounterfeitWarning(this);
            } else {
                // The auto-connect is only armed here, from the user's setting; scheduleConnect
                // consumes it.
                pendingConnect = AppPrefs.isConnectWhenVpnStarts(this);
                // An upgrade prompt defers the auto-connect until it is dismissed.
                if (!PromoDialogs.showUpgradeDialog(this, upgradeListener)) {
                    scheduleConnect();
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this intent.
        super.onNewIntent(intent);
        // Reached through ProxyActivity (CLEAR_TOP) with this single-task screen already running.
        setIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A restart after this screen opened another is not a return to the app; clearing the flag
        // lets the next trip to the background count.
        returning = !screenOpened;
        screenOpened = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared before use, so it acts once per restart.
        if (returning) {
            returning = false;
            onReturnToApp();
        } else if (!AppPrefs.isAlreadyShowVipGuide(this) && GuideHelper.shouldShowTrialIap(this)) {
            // The trial offer, once, in front of the main screen.
            startActivity(new Intent(this, VipGuideActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen that only paused this one, such as the VPN consent dialog, is closed again.
        if (pausedOnly) {
            // A pause with no stop before this resume means the opened screen never hid this one.
            // Clearing the flag lets a later real trip to the background count as a return.
            screenOpened = false;
        }
        refreshState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stays set if no onStop comes before the next onResume.
        pausedOnly = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared so the resume after a restart leaves screenOpened alone; onRestart has already
        // read and reset it.
        pausedOnly = false;
    }

    @Override
    protected void onDestroy() {
        // Unregisters so the agent stops calling into this destroyed screen.
        vpnAgent.removeStatusListener(statusListener);
        // Stops a running progress animation, which would otherwise keep driving the progress bar.
        ProgressAnimationHelper.cancelAnimation(progressAnimator);
        super.onDestroy();
    }

    /**
     * Every screen, store page or system dialog this activity opens passes through here.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Set before the launch, so the following onRestart sees it.
        screenOpened = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN_PERMISSION) {
            // On consent the connect starts over; a refusal only redraws the state.
            if (resultCode == RESULT_OK) {
                connect();
            } else {
                refreshState();
            }
        } else if (requestCode == REQUEST_SERVERS && resultCode == RESULT_OK) {
            // No server extra means the fastest server (auto-select) was chosen.
            currentServer = data != null ? (VpnServer) data.getSerializableExtra("vpn_server") : null;
            // While a connection is live, reconnect disconnects first and arms pendingConnect for
            // onDisconnected.
            reconnect();
        } else if (requestCode == REQUEST_BYPASS && resultCode == RESULT_OK) {
            // The bypassed apps apply on the next connection.
            if (vpnAgent.isConnected()) {
                reconnect();
            }
        } else if (requestCode == REQUEST_FULL_AD) {
            if (resultCode == RESULT_OK) {
                // Only a completed ad (RESULT_OK) is recorded; either way the waiting connect
                // continues.
                adController.markAdShown();
            }
            scheduleConnect();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment splash = getSupportFragmentManager().findFragmentByTag("splash");
        // While the splash overlay is up, back goes to it, and the drawer and exit ad are skipped.
        if (splash instanceof SplashFragment && outsideView.getVisibility() == View.VISIBLE) {
            ((SplashFragment) splash).proceedIfPending();
            return;
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // A shown exit ad finishes the app itself once it closes; else the exit ad sheet takes the
        // back press, and the back key from then on.
        if (!adController.showExitAd()) {
            // Made visible before forwarding, since it stays gone from onCreate until the first
            // back press.
            backpressAdView.setVisibility(View.VISIBLE);
            backpressAdView.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // AdController sets up the ad menu item each time the menu is prepared.
        adController.updateAdMenuItem(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    private void connect() {
        // Wall-clock ms at the start of this attempt, stamped before the agent call.
        connectedAt = System.currentTimeMillis();
        // A null currentServer asks for the fastest server, as serverNameView shows.
        vpnAgent.connect(currentServer);
        refreshState();
    }

    private void connectIfIdle() {
        // Keeps retries and deferred connects from starting a second attempt while one is live.
        if (!vpnAgent.isConnected() && !vpnAgent.isConnecting()) {
            connect();
        }
    }

    /** Connects to currentServer, first dropping a live connection (onDisconnected continues). */
    private void reconnect() {
        if (vpnAgent.isConnected() || vpnAgent.isConnecting()) {
            // Armed before disconnect so that onDisconnected finds it set and connects to the new
            // currentServer.
            pendingConnect = true;
            vpnAgent.disconnect();
        } else {
            connect();
        }
    }

    /**
     * Starts a connect that is waiting (auto-connect, server switch), unless the splash still covers
     * the screen.
     */
    public void scheduleConnect() {
        // While the splash covers the screen, pendingConnect stays armed for a later call.
        if (!pendingConnect || outsideView.getVisibility() == View.VISIBLE) {
            return;
        }
        // Cleared before connecting, so each arming gives at most one connect.
        pendingConnect = false;
        connectIfIdle();
    }

    /** Coming back from the background: the return ad, or else the splash overlay with its ad. */
    private void onReturnToApp() {
        // VIP users get neither; a return ad that shows ends it here.
        if (AccountManager.isVip() || adController.showReturnAd(false)) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        // An overlay already present is not added a second time.
        if (fm.findFragmentByTag("splash") != null) {
            return;
        }
        outsideView.setVisibility(View.VISIBLE);
        SplashFragment splash = new SplashFragment();
        // commitNow attaches the fragment before loadAd is called on it.
        fm.beginTransaction().replace(R.id.outsideView, splash, "splash").commitNow();
        splash.loadAd(this);
    }

    public void hideOutsideView() {
        outsideView.setVisibility(View.GONE);
    }

    /**
     * Removes the splash overlay. Returns true when an upgrade prompt took over, which then
     * continues the waiting connect itself.
     */
    public boolean dismissSplash() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment splash = fm.findFragmentByTag("splash");
        if (splash != null) {
            // commitAllowingStateLoss lets this run after onSaveInstanceState, where a plain
            // commit would throw.
            fm.beginTransaction().remove(splash).commitAllowingStateLoss();
        }
        if (GuideHelper.shouldShowReturnAppRateCard(this) && canShowRate()) {
            showRateCard("return_app");
        }
        // The upgrade prompt is tried last; dismissing it continues the waiting connect through
        // upgradeListener.
        return PromoDialogs.showUpgradeDialog(this, upgradeListener);
    }

    /** The promoted-app retry card after repeated failures; true if it was shown. */
    public boolean showRetryDialog() {
        // PromoDialogs gets the fail count to decide whether the card shows; its retry connects
        // only when idle.
        return PromoDialogs.showPromoAd(this, AppPrefs.getConnectFailTimes(this), new PromoDialogs.PromoListener() {
            @Override
            public void onRetry() {
                connectIfIdle();
            }

            @Override
            public void onOpenApp() {
            }
        });
    }

    /** The retry / upgrade dialog after a failed connect, within the abnormal-guide limits. */
    public void showConfirmDialog() {
        // Skipped while finishing or once the guide's limits are reached.
        if (isFinishing() || !GuideHelper.shouldShowAbnormalVipGuide(this)) {
            return;
        }
        ConnectFailDialog dialog = new ConnectFailDialog(this);
        dialog.setListener(new ConnectFailDialog.ConnectFailListener() {
            @Override
            public void onRetry() {
                connectIfIdle();
            }

            @Override
            public void onUpgrade() {
                String productId = GuideHelper.getAbnormalProductId(VpnMainActivity.this);
                // With no configured product the purchase screen opens; otherwise that
                // subscription is bought directly, with "connect_fail" as its source.
                if (TextUtils.isEmpty(productId)) {
                    GuideHelper.startIapActivity(VpnMainActivity.this, "connect_fail");
                } else {
                    BillingAgent billingAgent = BillingAgent.getInstance(VpnMainActivity.this);
                    billingAgent.setSource("connect_fail");
                    billingAgent.startPurchase(productId, BillingClient.SkuType.SUBS);
                }
            }
        });
        dialog.show();
    }

    /** Asks before disconnecting, in the dialog that carries the "will_disconnect" ad. */
    public void showDisconnectAds() {
        FragmentManager fm = getSupportFragmentManager();
        // No dialog on a finishing activity or after state is saved, where show would throw, and
        // no second copy.
        if (isFinishing() || fm.isStateSaved() || fm.findFragmentByTag("disconnect") != null) {
            return;
        }
        // The "disconnect" tag is what the guard above checks.
        new DisconnectAdDialogFragment().show(fm, "disconnect");
    }

    /** After the user confirmed a disconnect. */
    public void onVpnDisconnect() {
        // Set at once, without waiting for the agent's callback; clearing pendingConnect keeps a
        // deferred connect from bringing the VPN back.
        connected = false;
        pendingConnect = false;
        refreshState();
        adController.refreshBanner();
    }

    public void lockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /** Redraws the connection state, the chosen server and the drawer entries. */
    public void refreshState() {
        connected = vpnAgent.isConnected();
        // Connected wins over connecting; anything else is idle.
        int state = connected ? STATE_CONNECTED : vpnAgent.isConnecting() ? STATE_CONNECTING : STATE_IDLE;
        if (state == STATE_CONNECTED) {
            stateTextView.setText(R.string.main_state_connected);
            connectButton.setText(R.string.main_disconnect);
        } else if (state == STATE_CONNECTING) {
            stateTextView.setText(R.string.main_state_connecting);
            connectButton.setText(R.string.main_cancel);
        } else {
            stateTextView.setText(R.string.main_state_disconnected);
            connectButton.setText(R.string.main_connect);
        }
        // The text is set on each call, but the animation only changes with the state, so repeated
        // refreshes do not restart it.
        if (state != shownState) {
            if (state == STATE_CONNECTING) {
                hareAnimView.playHareAnimation(hareImageView);
                // Creeps to 90 over 10 s while connecting; the last 10 is left for the connected
                // state.
                animateProgress(90, 10000);
            } else {
                hareAnimView.updateHareState(hareImageView, shownState == STATE_CONNECTING);
                // Connected fills to 100 and idle drops to 0, both in 300 ms.
                animateProgress(state == STATE_CONNECTED ? 100 : 0, 300);
            }
            shownState = state;
        }

        // While connected, the agent's actual server is shown; otherwise the user's choice, or the
        // fastest-server label when there is none.
        VpnServer server = connected && vpnAgent.getCurrentServer() != null ? vpnAgent.getCurrentServer() : currentServer;
        int flagId = server != null ? AppHelper.getFlagResourceId(this, server.flag) : 0;
        // A missing flag resource (id 0) falls back to the default flag.
        serverFlagView.setImageResource(flagId != 0 ? flagId : R.drawable.flag_default);
        if (server != null) {
            serverNameView.setText(server.country);
        } else {
            serverNameView.setText(R.string.select_fastest_server);
        }

        // The drawer entries are checked again on each refresh, so they follow changes in VIP or
        // rating state.
        drawerVip.setVisibility(GuideHelper.shouldShowMenuIapGuide() ? View.VISIBLE : View.GONE);
        drawerRate.setVisibility(GuideHelper.shouldShowDrawerRate(this) ? View.VISIBLE : View.GONE);
    }

    private void animateProgress(int end, long duration) {
        ProgressAnimationHelper.cancelAnimation(progressAnimator);
        // Starts from the current progress, so a new animation continues from where the cancelled
        // one stopped without a jump.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), end);
        progressAnimator.setDuration(duration);
        ProgressAnimationHelper.animateProgress(this, progressAnimator, end);
    }

    private boolean canShowRate() {
        return !AppPrefs.isCancelRateCard(this) && !AppPrefs.isRatingClient(this)
                && GuideHelper.shouldShowRateDialog(this);
    }

    /** Adds the rating card (tag "rating"); RatingFragment removes itself. */
    private void showRateCard(String source) {
        FragmentManager fm = getSupportFragmentManager();
        // The same guards as the disconnect dialog: no commit after state is saved, and only one
        // card.
        if (fm.isStateSaved() || fm.findFragmentByTag("rating") != null) {
            return;
        }
        RatingFragment fragment = new RatingFragment();
        Bundle args = new Bundle();
        args.putString("source", source);
        fragment.setArguments(args);
        fm.beginTransaction().add(R.id.ratingContainer, fragment, "rating").commit();
    }

    @Override
    public String getPlacement() {
        // The placement name reported to the banner ad code.
        return "home";
    }

    /** Puts the banner in bannerContainer; a lower channel replaces the one shown. */
    @Override
    public boolean showBannerAd(BaseAd adData, int adChannel) {
        // A shown banner keeps its place unless the new channel is lower: e.g. with 2 shown,
        // channel 1 replaces it and channel 3 is refused. A shown child without an Integer tag
        // refuses every new banner.
        if (bannerContainer.getChildCount() > 0) {
            Object shown = bannerContainer.getChildAt(0).getTag();
            if (!(shown instanceof Integer) || (Integer) shown <= adChannel) {
                return false;
            }
        }
        bannerContainer.removeAllViews();
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pins the banner to the container's bottom.
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        View view;
        if (adData instanceof FbNativeAd) {
            view = ((FbNativeAd) adData).getAdView();
            bannerContainer.addView(view, layoutParams);
        } else if (adData instanceof FbBannerAd) {
            ((FbBannerAd) adData).inflateInto(bannerContainer, R.layout.layout_fb_banner_ad, layoutParams);
            view = ((FbBannerAd) adData).getBannerView();
        } else if (adData instanceof AdmobBannerAd) {
            ((AdmobBannerAd) adData).inflateInto(bannerContainer, R.layout.layout_admob_banner_ad, layoutParams);
            view = ((AdmobBannerAd) adData).getBannerView();
        } else {
            return false;
        }
        // This tag is what the next showBannerAd compares against.
        view.setTag(adChannel);
        return true;
    }

    @Override
    public boolean isAdAllowed(String placement) {
        // Every placement is allowed on this screen.
        return true;
    }

    @Override
    public void onAdClosed() {
        // Emptying the container lets the next showBannerAd accept any channel.
        bannerContainer.removeAllViews();
    }
}
