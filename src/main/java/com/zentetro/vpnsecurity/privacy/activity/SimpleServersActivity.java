/*
 * Lists free VPN servers, lets the user pick one and returns the choice to the caller through
 * setResult. A refresh runs in the library's ServerListTask: this screen starts it through
 * vpnAgent.refreshServers, shows the swipe spinner, and listens for step broadcasts in
 * StepReceiver, which stops the spinner and reloads the adapter when a step arrives that ends the
 * current protocol's ping phase. pendingRefresh marks a refresh that cancelled a running task, so
 * that task's STEP_FINISH is skipped. The screen is also a banner ad callback: showBannerAd places
 * an ad view at the bottom of the container, replacing a shown one only when the new channel
 * number is lower, and pins the list above it.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.BannerAdAgent;
import co.mellevel.lib.ad.BannerAdCallback;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.utils.VpnActionNames;

import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.adapter.ServerListAdapter;
import com.zentetro.vpnsecurity.privacy.util.AppHelper;
import com.zentetro.vpnsecurity.privacy.util.ToastUtils;
import com.vpn.hub.R;

import java.util.HashMap;
import java.util.Map;

import static androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID;

public class SimpleServersActivity extends BaseActivity implements BannerAdCallback {
    private Context context;
    private ServerListAdapter serverAdapter;
    private VpnAgent vpnAgent;
    private SwipeRefreshLayout refreshLayout;
    private StepReceiver stepReceiver;
    /**
     * True after a refresh cancelled a still-running task; the next STEP_FINISH is treated as
     * belonging to that cancelled run and ignored, and the flag is then cleared.
     */
    private boolean pendingRefresh = false;
    private BannerAdAgent bannerAdAgent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        vpnAgent = VpnAgent.getInstance(context);
        setContentView(R.layout.activity_simple_servers);
        stepReceiver = new StepReceiver();
        // Registered here and unregistered in onDestroy, so step broadcasts are handled for the
        // whole life of the activity, also while it is stopped.
        registerReceiver(stepReceiver, new IntentFilter(VpnActionNames.getStepAction(context)));

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        ListView listView = findViewById(R.id.listView);
        // The empty view is inflated without a parent and added over the content; the list shows
        // it only while the adapter has no rows, and its refresh button starts the same refresh as
        // a swipe.
        View emptyView = getLayoutInflater().inflate(R.layout.layout_server_empty, null);
        emptyView.findViewById(R.id.layoutRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshServers();
            }
        });
        addContentView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(emptyView);
        // The last argument is 0 when the agent's protocol is "ipsec" and 1 for any other value,
        // null included.
        serverAdapter = new ServerListAdapter(context, ServerType.FREE, TextUtils.equals(vpnAgent.getProtocol(), "ipsec") ? 0 : 1);
        listView.setAdapter(serverAdapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshServers();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VpnServer server = (VpnServer) serverAdapter.getItem(position);
                // Type 2 entries name no server: they turn on auto select and return RESULT_OK
                // with an empty intent, leaving the choice to the agent.
                if (server.type == 2) {
                    vpnAgent.setAutoSelect(true);
                    Intent data = new Intent();
                    setResult(Activity.RESULT_OK, data);
                    finish();
                    return;
                }
                // A negative delay gets a toast asking for a refresh and the entry is not
                // returned.
                if (server.delay < 0) {
                    ToastUtils.showToastResourceSafe(context, R.string.network_notify_refresh);
                    return;
                }

                Map<String, String> params = new HashMap<>();
                params.put("is_free", "1");
                params.put("server_country", server.flag);
                StatTracker.logEvent(context, "server_list_click", params);

                // Entries with an empty host do nothing beyond the logged click.
                if (!TextUtils.isEmpty(server.host)) {
                    // Tapping the area already connected, when it was picked by hand, returns
                    // nothing and leaves the screen open.
                    if (vpnAgent.isConnected() && vpnAgent.getCurrentServer() != null && server.isSameArea(vpnAgent.getCurrentServer())
                            && !vpnAgent.isAutoSelected()) {
                        return;
                    }
                    vpnAgent.setAutoSelect(false);
                    Intent data = new Intent();
                    // This point is reached for a connected area only when it had been
                    // auto-selected; the current server is then resolved and returned in place of
                    // the tapped entry, and a null result falls through to returning the tapped
                    // entry.
                    if (vpnAgent.isConnected() && vpnAgent.getCurrentServer() != null && server.isSameArea(vpnAgent.getCurrentServer())) {
                        VpnServer detailedInfo = vpnAgent.resolveServer(vpnAgent.getCurrentServer());
                        if (detailedInfo != null) {
                            data.putExtra("vpn_server", detailedInfo);
                            setResult(Activity.RESULT_OK, data);
                            finish();
                            return;
                        }
                    }
                    // A server not pinged yet is resolved through the agent before being returned.
                    if (server.delay == VpnServer.DELAY_UNKNOWN) {
                        server = vpnAgent.resolveServer(server);
                    }
                    data.putExtra("vpn_server", server);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        });

        // On open, a task already running decides the spinner: any step up to
        // STEP_FILTER_SERVER_SUCCESS shows it, and after that only the ping step of the current
        // protocol does. StepReceiver ignores broadcasts while the spinner is off, so this is what
        // lets a late screen still pick up the task's result.
        if (co.mellevel.lib.net.ServerListTask.isRunning()) {
            STEP step = co.mellevel.lib.net.ServerListTask.getCurrentStep();
            if (step.mStepNum <= STEP.STEP_FILTER_SERVER_SUCCESS.mStepNum) {
                refreshLayout.setRefreshing(true);
            } else {
                if (TextUtils.equals(vpnAgent.getProtocol(), "ov")) {
                    if (step.mStepNum == STEP.STEP_PING_SERVER.mStepNum) {
                        refreshLayout.setRefreshing(true);
                    }
                } else  if (TextUtils.equals(vpnAgent.getProtocol(), "ipsec")) {
                    if (step.mStepNum == STEP.STEP_PING_SERVER_IPSEC.mStepNum) {
                        refreshLayout.setRefreshing(true);
                    }
                }
            }
        }
        // Runs after the spinner check, so a refresh request in the intent is skipped while a
        // running task is already shown as refreshing.
        handleRefreshIntent();

        AppHelper.logEvent(context, "server_free_list_show");

        if (bannerAdAgent == null) {
            bannerAdAgent = new BannerAdAgent(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh_server, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(stepReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            // Unlike the swipe and empty-view triggers, the menu action does nothing while a
            // refresh is already spinning.
            if (!refreshLayout.isRefreshing()) {
                refreshServers();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Refreshes when the launching intent's data Uri has the query parameter action=refresh,
     * compared without case, so a Uri ending in ?action=REFRESH also triggers it.
     */
    private void handleRefreshIntent() {
        if (getIntent() != null && !refreshLayout.isRefreshing()) {
            Uri uri = getIntent().getData();
            if (uri != null && "refresh".equalsIgnoreCase(uri.getQueryParameter("action"))) {
                refreshServers();
            }
        }
    }

    private void refreshServers() {
        // A running task is asked to cancel and pendingRefresh is set, so its STEP_FINISH is not
        // taken as the end of the new run; with no task running the flag is cleared.
        pendingRefresh = co.mellevel.lib.net.ServerListTask.isRunning();
        if (pendingRefresh) {
            co.mellevel.lib.net.ServerListTask.setCanceled(true);
        }
        refreshLayout.setRefreshing(true);
        vpnAgent.refreshServers(true);
    }

    /**
     * Destroys the ad agent and removes whichever of the three ad root views exist; if any was
     * removed the refresh layout gets plain full-size params, dropping the constraint that kept it
     * above the ad.
     */
    private void removeAdViews() {
        if (bannerAdAgent != null) {
            bannerAdAgent.destroy();
            ConstraintLayout layout = findViewById(R.id.container);
            boolean removed = false;
            if (layout != null) {
                View view = layout.findViewById(R.id.fbBannerRootView);
                if (view != null) {
                    layout.removeView(view);
                    removed = true;
                }

                view = layout.findViewById(R.id.admobBannerRootView);
                if (view != null) {
                    layout.removeView(view);
                    removed = true;
                }

                view = layout.findViewById(R.id.admobRootView);
                if (view != null) {
                    layout.removeView(view);
                    removed = true;
                }

                if (removed) {
                    ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    refreshLayout.setLayoutParams(layoutParams);
                }
            }
        }
    }

    /**
     * Receives the step broadcasts of ServerListTask and ends a refresh once a relevant step
     * arrives.
     */
    private class StepReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null step is never relevant, since it matches neither end step and fails the null
            // check below.
            STEP step = (STEP) intent.getSerializableExtra("step");
            if (isStepRelevant(step)) {
                refreshLayout.setRefreshing(false);
                serverAdapter.refresh();
                // With no servers after the reload any ad is removed, in line with showBannerAd,
                // which places nothing on an empty list.
                if (serverAdapter.isEmpty()) {
                    removeAdViews();
                }
            }
        }

        public boolean isStepRelevant(STEP step) {
            // Steps are only acted on while this screen shows the spinner.
            if (!refreshLayout.isRefreshing())
                return false;

            // STEP_FINISH and STEP_FAIL_TO_AUTHORIZE end a refresh, except the first STEP_FINISH
            // after a refresh that cancelled a running task.
            if ((step == STEP.STEP_FINISH || step == STEP.STEP_FAIL_TO_AUTHORIZE)) {
                if (step == STEP.STEP_FINISH && pendingRefresh) {
                    pendingRefresh = false;
                    return false;
                }
                return true;
            }

            // Other steps count only past STEP_FILTER_SERVER_SUCCESS and only when they close the
            // ping phase of the current protocol: success, cancel or error for "ov", success or
            // error for "ipsec", and none for any other protocol.
            boolean relevant = step != null && step.mStepNum > STEP.STEP_FILTER_SERVER_SUCCESS.mStepNum;
            if (relevant) {
                if (TextUtils.equals(vpnAgent.getProtocol(), "ov")) {
                    relevant = step.mStepNum == STEP.STEP_PING_SERVER_SUCCESS.mStepNum
                            || step.mStepNum == STEP.STEP_PING_SERVER_CANCEL.mStepNum
                            || step.mStepNum == STEP.STEP_PING_SERVER_ERROR.mStepNum;
                } else if (TextUtils.equals(vpnAgent.getProtocol(), "ipsec")) {
                    relevant = step.mStepNum == STEP.STEP_PING_SERVER_SUCCESS_IPSEC.mStepNum
                            || step.mStepNum == STEP.STEP_PING_SERVER_ERROR_IPSEC.mStepNum;
                } else {
                    relevant = false;
                }
            }
            return relevant;
        }
    }

    @Override
    public String getPlacement() {
        return "server";
    }

    @Override
    public boolean showBannerAd(BaseAd adData, int adChannel) {
        // Returns true only when an ad view was added; nothing is shown on an empty list or when
        // the layout has no container.
        if (!serverAdapter.isEmpty()) {
            ConstraintLayout container = findViewById(R.id.container);
            if (container == null) {
                return false;
            }

            // Each ad root view carries the channel it was shown for as an Integer tag and is
            // removed only when that number is greater than adChannel; a view tagged 3 gives way
            // to channel 1, but an equal or lower tag, or a missing one, keeps it and the new ad
            // is refused.
            View view = container.findViewById(R.id.fbBannerRootView);
            if (view != null) {
                Object object = view.getTag();
                if (object instanceof Integer) {
                    int priority = (int) object;
                    if (priority > adChannel) {
                        container.removeView(view);
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            view = container.findViewById(R.id.admobBannerRootView);
            if (view != null) {
                Object object = view.getTag();
                if (object instanceof Integer) {
                    int priority = (int) object;
                    if (priority > adChannel) {
                        container.removeView(view);
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            view = container.findViewById(R.id.admobRootView);
            if (view != null) {
                Object object = view.getTag();
                if (object instanceof Integer) {
                    int priority = (int) object;
                    if (priority > adChannel) {
                        container.removeView(view);
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            // The native ad is centred horizontally on the bottom edge at wrap size; both banner
            // kinds span the full width along the bottom.
            if (adData instanceof co.mellevel.lib.ad.fb.FbNativeAd) {
                co.mellevel.lib.ad.fb.FbNativeAd nativeAd = (co.mellevel.lib.ad.fb.FbNativeAd) adData;
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.leftToLeft = PARENT_ID;
                layoutParams.rightToRight = PARENT_ID;
                layoutParams.startToStart = PARENT_ID;
                layoutParams.endToEnd = PARENT_ID;
                layoutParams.bottomToBottom = PARENT_ID;
                ViewGroup adView = nativeAd.getAdView();
                container.addView(adView, layoutParams);
                // The tag stores adChannel for the priority check at the top of the next call.
                adView.setTag(adChannel);

                // The list is then constrained to end just above the new ad view.
                updateListTopMargin(adView.getId());
                return true;
            } else if (adData instanceof co.mellevel.lib.ad.fb.FbBannerAd) {
                co.mellevel.lib.ad.fb.FbBannerAd banner = (co.mellevel.lib.ad.fb.FbBannerAd) adData;
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.bottomToBottom = PARENT_ID;

                banner.inflateInto(container, R.layout.layout_fb_banner_ad, layoutParams);

                View bannerView = banner.getBannerView();
                bannerView.setTag(adChannel);
                updateListTopMargin(bannerView.getId());
                return true;
            } else if (adData instanceof co.mellevel.lib.ad.admob.AdmobBannerAd) {
                co.mellevel.lib.ad.admob.AdmobBannerAd admobAdView = (co.mellevel.lib.ad.admob.AdmobBannerAd) adData;
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.bottomToBottom = PARENT_ID;
                // A failure while inflating this banner is logged, every ad view is cleared and
                // the ad is refused.
                try {
                    admobAdView.inflateInto(container, R.layout.layout_admob_banner_ad, layoutParams);

                    View bannerView = admobAdView.getBannerView();
                    bannerView.setTag(adChannel);
                    updateListTopMargin(bannerView.getId());
                    return true;
                } catch (Throwable e) {
                    Crashlytics.logException(e);
                    removeAdViews();
                    return false;
                }
            }
        }

        // Unknown ad types and an empty list end here with false.
        return false;
    }

    @Override
    public boolean isAdAllowed(String placement) {
        return true;
    }

    @Override
    public void onAdClosed() {

    }

    /**
     * Sets the refresh layout to run from the top of its parent to the top of the view with this
     * id, with height 0 so the constraints decide it; nothing changes when the layout has no
     * server_ad_view.
     */
    private void updateListTopMargin(int id) {
        ConstraintLayout adViewContainer = findViewById(R.id.server_ad_view);
        if (adViewContainer == null) {
            return;
        }
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        layoutParams.topToTop = PARENT_ID;
        layoutParams.bottomToTop = id;
        refreshLayout.setLayoutParams(layoutParams);
    }
}
