/*
 * Coordinates in-app purchases through one shared agent that is tied to the stack of activities
 * that asked for it. Purchase requests go to BillingClientWrapper, whose events come back through
 * AgentPurchaseListener. Each purchase that is not yet handled is posted to a server by
 * VerifyOrderTask on TaskExecutor. Progress, warning, error and success dialogs are shown on the
 * most recently added activity. Per-purchase state lives in the "billing.prefs" shared preferences
 * as string sets and timestamps keyed by purchase token, so it survives restarts. When the
 * activity stack empties, the wrapper is destroyed and the shared instance is cleared.
 */
package com.zentetro.vpnsecurity.privacy.billing;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.helper.ApiStatusHelper;
import co.mellevel.lib.helper.DeviceHelper;
import co.mellevel.lib.helper.LibInitializer;
import co.mellevel.lib.model.VipSubscriptionInfo;
import co.mellevel.lib.net.ApiStatus;
import co.mellevel.lib.net.ServerUpdater;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityTask;
import co.mellevel.lib.stat.executor.TaskExecutor;
import co.mellevel.lib.stat.util.LogUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zentetro.vpnsecurity.privacy.net.HttpHelper;
import com.zentetro.vpnsecurity.privacy.util.AppHelper;
import com.zentetro.vpnsecurity.privacy.util.ToastUtils;
import com.google.gson.Gson;
import com.vpn.hub.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class BillingAgent implements LifecycleObserver {
    private static final String TAG = "BillingAgent";
    /**
     * Shared agent created by getInstance and set to null in onDestroy once no activity is
     * registered; VerifyOrderTask reads it directly to consume purchases and hide the progress
     * dialog.
     */
    private static BillingAgent instance;
    private BillingClientWrapper billingWrapper;
    /**
     * Set when a purchase flow starts and reset on every ON_DESTROY event; the progress,
     * congratulation and verify-failed dialogs are only shown while it is true.
     */
    private boolean purchaseRequested = false;
    /**
     * Registered activities in order of registration, each added at most once and observed for
     * lifecycle events; the last one hosts every dialog and supplies the context for preferences
     * and stats.
     */
    private LinkedList<AppCompatActivity> activityStack = new LinkedList<>();
    /**
     * A purchase is parked in these three fields while the client is not ready or while the
     * API-status warning is open; it is replayed after a successful setup or by the warning's
     * upgrade button.
     */
    private String pendingSku;
    private String pendingPayload;
    private String pendingOldSku;
    /**
     * Progress dialog built once and reused until dismissLoadingDialog sets it to null, so the
     * next one is built against the host activity current at that time.
     */
    private Dialog loadingDialog;
    private AlertDialog processDialog;
    /**
     * Package-private so VerifyFailedDialogTask can store the dialog it shows here.
     */
    Dialog errorDialog;
    /**
     * Package-private so VerifyFailedDialogTask can avoid covering a visible success dialog.
     */
    AlertDialog congratsDialog;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Tag attached to the buy success and buy failure stats; while it is empty, those stats are
     * not sent.
     */
    private String source;
    /**
     * SKU of the last flow started, used by the listener callbacks when they report stats.
     */
    private String currentSku;
    private AgentCallback callback;
    /**
     * Last list reported by the wrapper, replayed to each newly added listener; null until the
     * first update.
     */
    private List<Purchase> purchases;
    private List<BillingStateListener> listeners = new ArrayList<>();

    /**
     * Registers the first activity as observer target and creates the wrapper with a listener that
     * routes billing events back into this agent.
     */
    private BillingAgent(AppCompatActivity activity) {
        AgentPurchaseListener purchaseListener = new AgentPurchaseListener();
        if (!activityStack.contains(activity)) {
            activityStack.addLast(activity);
            activity.getLifecycle().addObserver(this);
        }

        billingWrapper = new BillingClientWrapper(activity, purchaseListener);
    }

    /**
     * Called for each observed activity. Only the first finishing activity found is removed, and
     * the loop breaks right after the removal so the modified list is not iterated further. An
     * activity destroyed without finishing stays in the stack. Once the stack is empty, the
     * billing connection is released and the singleton cleared, so the next getInstance builds a
     * fresh agent.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        purchaseRequested = false;

        if (!activityStack.isEmpty()) {
            for (AppCompatActivity activity : activityStack) {
                if (activity != null && activity.isFinishing()) {
                    activity.getLifecycle().removeObserver(this);
                    activityStack.remove(activity);
                    break;
                }
            }
        }

        if (activityStack.isEmpty()) {
            if (billingWrapper != null) {
                billingWrapper.destroy();
            }
            instance = null;
        }
    }

    /**
     * Refreshes owned purchases on each resume, but only when the wrapper's client response code
     * is 0; the results arrive in onPurchasesUpdated.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        if (billingWrapper != null && billingWrapper.getBillingClientResponseCode() == 0) {
            billingWrapper.queryPurchases();
        }
    }

    /**
     * Creates the agent with the first caller's activity. Every other activity is appended once
     * and observed, which makes it the dialog host until another activity is added. No locking is
     * done.
     */
    public static BillingAgent getInstance(AppCompatActivity activity) {
        if (instance == null) {
            instance = new BillingAgent(activity);
        }

        if (!instance.activityStack.contains(activity)) {
            instance.activityStack.addLast(activity);
            activity.getLifecycle().addObserver(instance);
        }

        return instance;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setCallback(AgentCallback listener) {
        callback = listener;
    }

    /**
     * Null and duplicate listeners are ignored; a new listener is given the last known purchases
     * at once, which may be null.
     */
    public void addListener(BillingStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            listener.onPurchasesUpdated(purchases);
        }
    }

    public void removeListener(BillingStateListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public void setSource(String src) {
        source = src;
    }

    /**
     * When there is no wrapper, nothing is queried and the listener is never called.
     */
    public void querySkuDetails(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        if (billingWrapper != null) {
            billingWrapper.querySkuDetailsAsync(itemType, skuList, listener);
        }
    }

    /**
     * A new purchase with no SKU to replace, with the API-status check enabled.
     */
    public void startPurchase(String sku, String payload) {
        startPurchaseWithPayload(sku, null, payload);
    }

    private void startPurchaseWithPayload(String sku, String oldSku, String payload) {
        startPurchaseFlow(sku, oldSku, payload, true);
    }

    /**
     * With showTip set and an API status other than NORMAL, the request is parked and the warning
     * dialog decides what happens. Otherwise the flow starts at once if the client is ready, using
     * the upgrade path when oldSku is non-empty. If the client is not ready, the request is parked
     * and the progress dialog shown until onBillingClientSetupFinished replays it.
     */
    private void startPurchaseFlow(String sku, String oldSku, String payload, boolean showTip) {
        if (activityStack.isEmpty()) {
            return;
        }

        AppCompatActivity activity = activityStack.getLast();

        if (showTip && ApiStatusHelper.getApiStatus(activity) != ApiStatus.NORMAL) {
            pendingSku = sku;
            pendingOldSku = oldSku;
            pendingPayload = payload;

            showUpgradeDialog();
            return;
        }

        // Set before the readiness branch because showPurchaseProcess, used below, returns early
        // while this flag is false.
        purchaseRequested = true;
        currentSku = sku;

        if (billingWrapper != null && billingWrapper.isReady()) {
            if (TextUtils.isEmpty(oldSku)) {
                billingWrapper.initiatePurchaseFlow(activity, sku, payload);

            } else {
                // The upgrade call takes a list of SKUs to replace, so the single old SKU is
                // wrapped in a one-element list.
                ArrayList<String> oldSkus = new ArrayList<>();
                oldSkus.add(oldSku);
                billingWrapper.initiateUpgradeFlow(activity, sku, oldSkus, payload);
            }

            pendingSku = null;
            pendingPayload = null;
            LogUtils.debug(TAG, "initiate purchase flow: " + sku + "  " + payload);
        } else {
            pendingSku = sku;
            pendingPayload = payload;
            pendingOldSku = oldSku;

            showPurchaseProcess();
        }
    }

    /**
     * Built on the UI thread of the last activity. With status WARNING the user may continue,
     * which replays the parked request. Any other non-normal status offers only an OK button, so
     * the parked request is not started from this dialog.
     */
    private void showUpgradeDialog() {
        if (activityStack.isEmpty()) {
            return;
        }

        final AppCompatActivity context = activityStack.getLast();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.iap_title);
                builder.setMessage(R.string.iap_warning);

                if (ApiStatusHelper.getApiStatus(context) == ApiStatus.WARNING) {
                    builder.setPositiveButton(R.string.iap_upgrade, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // showTip false skips the API-status check, so the warning is not
                            // shown a second time.
                            startPurchaseFlow(pendingSku, pendingOldSku, pendingPayload, false);
                            pendingSku = null;
                            pendingOldSku = null;
                            pendingPayload = null;
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.iap_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    builder.setPositiveButton(R.string.iap_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                Dialog dlg = builder.create();

                // The agent's other dialogs are closed first so only the warning is visible; any
                // exception from dismissing or showing is ignored.
                try {
                    dismissErrorDialog();
                    dismissLoadingDialog();
                    dismissProcessDialog();
                    dlg.show();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Returns early unless a purchase was requested and the host activity is not finishing; the
     * dialog work is posted to the host's UI thread.
     */
    @SuppressLint("InflateParams")
    private void showCongratsDialog() {
        if (activityStack.isEmpty()) {
            return;
        }

        final AppCompatActivity context = activityStack.getLast();
        if (!purchaseRequested || context.isFinishing()) {
            return;
        }

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                dismissErrorDialog();
                dismissProcessDialog();

                // Built once and reused while not null; the button handler sets it to null after
                // dismissing, so the next success builds a fresh dialog.
                if (congratsDialog == null) {
                    View view = context.getLayoutInflater().inflate(R.layout.layout_congrat_premium, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setView(view);
                    congratsDialog = builder.create();

                    // The dismiss listener is attached only when the dialog is built; a listener
                    // set later applies to the next newly built dialog.
                    if (dismissListener != null) {
                        congratsDialog.setOnDismissListener(dismissListener);
                    }

                    view.findViewById(R.id.congratsBtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (congratsDialog.isShowing()) {
                                congratsDialog.dismiss();
                                congratsDialog = null;
                            }
                        }
                    });
                    congratsDialog.setCanceledOnTouchOutside(false);

                    if (congratsDialog.getWindow() != null) {
                        congratsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    }
                }

                // The showing check keeps repeated successes from calling show on a visible
                // dialog.
                if (!congratsDialog.isShowing()) {
                    try {
                        congratsDialog.show();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Returns early when the dialog is already showing, when no activity is registered, when the
     * host is finishing, when no purchase was requested, or when the congratulation dialog is
     * visible. Unlike dismissLoadingDialog, it does not post itself to the UI thread.
     */
    final void showPurchaseProcess() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }

        if (activityStack.isEmpty()) {
            return;
        }

        AppCompatActivity activity = activityStack.getLast();
        if (activity.isFinishing() || !purchaseRequested) {
            return;
        }

        if (congratsDialog != null && congratsDialog.isShowing()) {
            return;
        }

        if (loadingDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Back-key cancel is allowed, but a touch outside does not close it.
            builder.setCancelable(true);
            builder.setView(R.layout.layout_billing_process);
            loadingDialog = builder.create();
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        try {
            dismissProcessDialog();
            dismissErrorDialog();

            loadingDialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing when the dialog is null or hidden; otherwise dismisses it, ignoring failures,
     * and forgets it.
     */
    final void dismissProcessDialog() {
        if (processDialog != null && processDialog.isShowing()) {
            try {
                processDialog.dismiss();
            } catch (Exception ignored) {
            }
            processDialog = null;
        }
    }

    /**
     * Posted to the UI thread of the last activity, so VerifyOrderTask can call it from its own
     * thread. Setting the field to null makes the next showPurchaseProcess build a new dialog.
     */
    final void dismissLoadingDialog() {
        if (activityStack.isEmpty()) {
            return;
        }

        final AppCompatActivity activity = activityStack.getLast();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception ignored) {
                    }
                    loadingDialog = null;
                }
            }
        });
    }

    /**
     * The field is cleared even when the dialog was not showing.
     */
    final void dismissErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            try {
                errorDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        errorDialog = null;
    }

    /**
     * Uses the same guards as the progress dialog; VerifyFailedDialogTask builds the dialog on the
     * UI thread.
     */
    private void showVerifyFailedDialog(Purchase purchase) {
        if (activityStack.isEmpty()) {
            return;
        }

        AppCompatActivity activity = activityStack.getLast();
        if (activity.isFinishing() || !purchaseRequested) {
            return;
        }

        activity.runOnUiThread(new VerifyFailedDialogTask(this, activity, purchase));
    }

    /**
     * Sends vip_buy_succ with the product, the VPN connection state and the source. Nothing is
     * sent when the source or product is empty, so setSource must be called first.
     */
    private void trackVipBuySuccess(String productId) {
        if (TextUtils.isEmpty(source) || TextUtils.isEmpty(productId)) {
            return;
        }

        if (activityStack == null || activityStack.isEmpty()) {
            return;
        }
        AppCompatActivity activity = activityStack.getLast();

        Map<String, String> params = new HashMap<>();
        params.put("vip_type", productId);
        params.put("vpn_connected", String.valueOf(VpnAgent.getInstance(activity).isConnected()));
        params.put("source", source);

        AppHelper.sendStatEvent(activity, "vip_buy_succ", params);
    }

    /**
     * Same as the success stat, plus the result code as the reason.
     */
    private void trackVipBuyFail(String productId, int resultCode) {
        if (TextUtils.isEmpty(source) || TextUtils.isEmpty(productId)) {
            return;
        }

        if (activityStack == null || activityStack.isEmpty()) {
            return;
        }
        AppCompatActivity activity = activityStack.getLast();

        Map<String, String> params = new HashMap<>();
        params.put("vip_type", productId);
        params.put("vpn_connected", String.valueOf(VpnAgent.getInstance(activity).isConnected()));
        params.put("reason", String.valueOf(resultCode));
        params.put("source", source);

        AppHelper.sendStatEvent(activity, "vip_buy_fail", params);
    }

    /**
     * True while any token is waiting for a successful consume. Tokens are added before consuming
     * and removed in onConsumeFinished on result 0.
     */
    public static boolean hasPendingConsumedOrders(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> pendingOrders = prefs.getStringSet("order_pending_consumed", new HashSet<String>());
        return !pendingOrders.isEmpty();
    }

    /**
     * Only the two named managed products count as not one-time, and only those are consumed after
     * handling. Any other SKU, null included, counts as one-time.
     */
    private static boolean isOneTimeSku(String sku) {
        return !TextUtils.equals(sku, "1_week_managed")
                && !TextUtils.equals(sku, "1_month_managed");
    }

    /**
     * Callers pass purchase tokens. The stored set is copied before it is changed, because a set
     * returned by getStringSet must not be modified. The write happens only when the token is new.
     */
    private static void addIllegalOrder(Context context, String orderId) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = prefs.getStringSet("illegal_orders", new HashSet<String>());

        Set<String> newOrders = new HashSet<>(orders);
        if (newOrders.add(orderId)) {
            prefs.edit().putStringSet("illegal_orders", newOrders).apply();
        }
    }

    /**
     * The same copy-then-write pattern applies; this set marks tokens whose consume is still
     * outstanding.
     */
    private static void addPendingConsumed(Context context, String orderId) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = prefs.getStringSet("order_pending_consumed", new HashSet<String>());

        Set<String> newOrders = new HashSet<>(orders);
        if (newOrders.add(orderId)) {
            prefs.edit().putStringSet("order_pending_consumed", newOrders).apply();
        }
    }

    /**
     * Writes only when the token was present.
     */
    private static void removePendingConsumed(Context context, String orderId) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = prefs.getStringSet("order_pending_consumed", new HashSet<String>());

        Set<String> newOrders = new HashSet<>(orders);
        if (newOrders.remove(orderId)) {
            prefs.edit().putStringSet("order_pending_consumed", newOrders).apply();
        }
    }

    /**
     * This set marks tokens being verified right now. It is added before VerifyOrderTask is queued
     * and removed at the end of that task's run.
     */
    private static void addPendingSku(Context context, String orderId) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> skus = prefs.getStringSet("pending_sku", new HashSet<String>());

        Set<String> newSkus = new HashSet<>(skus);
        if (newSkus.add(orderId)) {
            prefs.edit().putStringSet("pending_sku", newSkus).apply();
        }
    }

    /**
     * Writes only when the token was present.
     */
    private static void removePendingSku(Context context, String orderId) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> skus = prefs.getStringSet("pending_sku", new HashSet<String>());

        Set<String> newSkus = new HashSet<>(skus);
        if (newSkus.remove(orderId)) {
            prefs.edit().putStringSet("pending_sku", newSkus).apply();
        }
    }

    /**
     * This set marks tokens that got a non-empty server reply. It is cleared after a successful
     * consume.
     */
    private static void addFinishedOrder(Context context, String orderId) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> skus = prefs.getStringSet("finished_order", new HashSet<String>());

        Set<String> newSkus = new HashSet<>(skus);
        if (newSkus.add(orderId)) {
            prefs.edit().putStringSet("finished_order", newSkus).apply();
        }
    }

    /**
     * Writes only when the token was present.
     */
    private static void removeFinishedOrder(Context context, String orderId) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> skus = prefs.getStringSet("finished_order", new HashSet<String>());

        Set<String> newSkus = new HashSet<>(skus);
        if (newSkus.remove(orderId)) {
            prefs.edit().putStringSet("finished_order", newSkus).apply();
        }
    }

    private static boolean isIllegalOrder(Context context, String orderId) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = prefs.getStringSet("illegal_orders", new HashSet<String>());
        return orders.contains(orderId);
    }

    private static boolean isPendingSku(Context context, String orderId) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> skus = prefs.getStringSet("pending_sku", new HashSet<String>());
        return skus.contains(orderId);
    }

    private static boolean isFinishedOrder(Context context, String orderId) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> skus = prefs.getStringSet("finished_order", new HashSet<String>());
        return skus.contains(orderId);
    }

    /**
     * Posts the consume to the host's UI thread and skips it when the client is not ready. The
     * token then stays in the pending-consumed set.
     */
    private void consumePurchase(final Purchase purchase) {
        if (activityStack.isEmpty()) {
            return;
        }

        AppCompatActivity activity = activityStack.getLast();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingWrapper.isReady()) {
                    billingWrapper.consumeAsync(purchase.getPurchaseToken());
                }
            }
        });
    }

    /**
     * Receives the wrapper's callbacks and drives pending replay, consume bookkeeping, failure
     * stats and verification.
     */
    private class AgentPurchaseListener implements BillingClientWrapper.PurchaseEventListener {

        @Override
        public void onBillingClientSetupFinished(int resultCode) {
            LogUtils.debug(TAG, "onBillingClientSetupFinished: " + resultCode);

            dismissLoadingDialog();

            if (activityStack.isEmpty()) {
                return;
            }
            AppCompatActivity activity = activityStack.getLast();

            if (resultCode == 3) {
                activity.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit().putBoolean("is_billing_available", false).apply();
            } else {
                activity.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit().putBoolean("is_billing_available", true).apply();
            }

            if (resultCode == 0 && !activity.isFinishing() && !TextUtils.isEmpty(pendingSku) && !TextUtils.isEmpty(pendingPayload)) {
                startPurchaseWithPayload(pendingSku, pendingOldSku, pendingPayload);
                pendingSku = null;
                pendingPayload = null;
                pendingOldSku = null;
            }
        }

        @Override
        public void onConsumeFinished(String purchaseToken, int result) {
            LogUtils.debug(TAG, "onConsumeFinished: " + purchaseToken);
            LogUtils.debug(TAG, "onConsumeFinished result: " + result);
            if (activityStack.isEmpty()) {
                return;
            }
            AppCompatActivity activity = activityStack.getLast();

            if (result == 0) {
                BillingAgent.removePendingConsumed(activity, purchaseToken);
                BillingAgent.removeFinishedOrder(activity, purchaseToken);
                LogUtils.debug(TAG, "removeVerifiedOrder: " + purchaseToken);
            }
        }

        @Override
        public void onServiceUnavailable(int code) {
            LogUtils.debug(TAG, "google service unavailable");
            trackVipBuyFail(currentSku, code);
        }

        @Override
        public void onPlayConsoleError(int code) {
            if (activityStack.isEmpty()) {
                return;
            }

            trackVipBuyFail(currentSku, code);
            AppCompatActivity activity = activityStack.getLast();

            if (loadingDialog != null && loadingDialog.isShowing()) {
                dismissLoadingDialog();
                ToastUtils.showToastResourceSafe(activity, R.string.google_play_console_error);
            }
        }

        @Override
        public void onPurchaseError(int code) {
            trackVipBuyFail(currentSku, code);

            if (callback != null) {
                callback.onPurchaseFailed();
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            purchases = purchaseList;
            for (BillingStateListener listener : listeners) {
                listener.onPurchasesUpdated(purchases);
            }

            if (activityStack.isEmpty()) {
                return;
            }
            AppCompatActivity activity = activityStack.getLast();

            if (purchaseList == null || purchaseList.isEmpty()) {
                return;
            }

            for (Purchase purchase : purchaseList) {
                LogUtils.debug(TAG, "purchase in play: " + purchase.toString());

                if (BillingAgent.isFinishedOrder(activity, purchase.getPurchaseToken())
                        && (BillingAgent.isIllegalOrder(activity, purchase.getPurchaseToken()) || AccountManager.isVip())) {
                    LogUtils.debug(TAG, "purchase already verify: " + purchase.toString());

                    if (!isOneTimeSku(purchase.getSku())) {
                        BillingAgent.addPendingConsumed(activity, purchase.getPurchaseToken());
                        // Consumes directly on the wrapper, without consumePurchase's readiness
                        // check or UI-thread post.
                        billingWrapper.consumeAsync(purchase.getPurchaseToken());
                    }
                } else {
                    SharedPreferences spf = activity.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
                    // The value is 0 when the token has never been verified, so the time checks
                    // below always pass for it.
                    long startVerifyTime = spf.getLong(purchase.getPurchaseToken(), 0);

                    boolean isPending = BillingAgent.isPendingSku(activity, purchase.getPurchaseToken());

                    // For a pending token whose verification started 90 s ago, the purchase is
                    // skipped. At 150 s it falls through, and being older than 60 s it is verified
                    // again.
                    if (isPending && System.currentTimeMillis() - startVerifyTime <= 2 * 60 * 1000) {
                        continue;
                    }

                    // A token that is not pending and started 30 s ago is only logged. A token
                    // never started has time 0 and is verified. The success stat uses currentSku,
                    // not this purchase's SKU.
                    if (System.currentTimeMillis() - startVerifyTime > 60 * 1000) {
                        trackVipBuySuccess(currentSku);
                        // Marked pending before the task is queued, so an update that arrives
                        // during verification is skipped.
                        BillingAgent.addPendingSku(activity, purchase.getPurchaseToken());

                        showPurchaseProcess();
                        TaskExecutor.getInstance().execute(new VerifyOrderTask(activity, BillingAgent.this, purchase));
                    } else {
                        LogUtils.debug(TAG, "freeze verifying order activity for 1 min");
                    }
                }
            }
        }
    }

    /**
     * Posts one purchase to the verification server and applies the reply. It holds the
     * application context and only a weak reference to the agent, so a queued task does not keep
     * the agent alive. The constructor stamps the start time that onPurchasesUpdated uses for
     * throttling.
     */
    static class VerifyOrderTask implements Runnable, PriorityTask {
        private Context appContext;
        private WeakReference<BillingAgent> agentRef;
        private Purchase purchase;
        private Priority priority = Priority.IMMEDIATE;

        VerifyOrderTask(Context context, BillingAgent agent, Purchase purchase) {
            appContext = context.getApplicationContext();
            agentRef = new WeakReference<>(agent);
            this.purchase = purchase;

            // Stamped when the task is created, not when it runs, so retries from the failure
            // dialog restart the time window.
            context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit().putLong(purchase.getPurchaseToken(), System.currentTimeMillis()).apply();
        }

        @Override
        public int getPriority() {
            return priority.ordinal();
        }

        @Override
        public void run() {
            // Initializes the library with the application context before account state is read.
            LibInitializer.init(appContext);

            LogUtils.debug(TAG, "verify order: " + purchase.toString());
            try {
                JSONObject jo = new JSONObject();
                jo.put("user_id", AccountManager.currentUser.userId);
                jo.put("token", AccountManager.currentUser.token);
                jo.put("orderId", purchase.getOrderId());
                jo.put("packageName", purchase.getPackageName());
                jo.put("productId", purchase.getSku());
                jo.put("purchaseTime", purchase.getPurchaseTime());
                jo.put("purchaseToken", purchase.getPurchaseToken());
                jo.put("data_signature", purchase.getSignature());

                // VerifyParamsHelper adds more fields to the body, based on the SKU.
                VerifyParamsHelper.appendParams(appContext, purchase.getSku(), jo);

                LogUtils.debug(TAG, "post json for order: " + purchase.getOrderId());
                Map<String, String> requestHeader = new HashMap<>();
                requestHeader.put("User-Agent", DeviceHelper.getUserAgent(appContext));

                String verifyBack = HttpHelper.verifyOrder(appContext, requestHeader, jo.toString());
                LogUtils.debug(TAG, "verify respond: " + verifyBack);
                // Any non-empty reply marks the token finished before it is parsed, whatever its
                // code. An empty reply leaves the token unfinished, so a later update verifies it
                // again.
                if (!TextUtils.isEmpty(verifyBack)) {
                    BillingAgent.addFinishedOrder(appContext, purchase.getPurchaseToken());

                    JSONObject jb = new JSONObject(verifyBack);
                    int code = jb.getInt("code");

                    BillingAgent agent = agentRef.get();
                    // On code 0 the VIP info from data replaces the user's and is saved. Only a
                    // change from non-VIP to VIP sends the stat, shows the congratulation dialog
                    // if the agent is still alive, and refreshes servers. The refresh restarts a
                    // running updater or asks the VPN agent to refresh.
                    if (code == 0) {
                        boolean isVip = AccountManager.isVip();
                        JSONObject data = jb.getJSONObject("data");

                        Gson gson = new Gson();
                        VipSubscriptionInfo info = gson.fromJson(data.toString(), VipSubscriptionInfo.class);
                        AccountManager.currentUser.setVipInfo(info);
                        AccountManager.saveUser(appContext, AccountManager.currentUser, true);

                        LogUtils.debug(TAG, "send verify broadcast: " + data.toString());

                        if (!isVip && AccountManager.isVip()) {
                            Map<String, String> params = new HashMap<>();
                            params.put("vip_type", purchase.getSku());
                            params.put("vpn_connected", String.valueOf(VpnAgent.getInstance(appContext).isConnected()));
                            AppHelper.sendStatEvent(appContext, "vip_change_succ", params);

                            if (agent != null) {
                                agent.showCongratsDialog();
                            }

                            if (ServerUpdater.isRunning()) {
                                ServerUpdater.restart();
                            } else {
                                VpnAgent.getInstance(appContext).refreshServers(true);
                            }
                        }
                    } else if (code == 6 || code == 3 || code == 7) {
                        // After this, and once the token is finished, onPurchasesUpdated treats
                        // the token as handled.
                        BillingAgent.addIllegalOrder(appContext, purchase.getPurchaseToken());
                    }
                }

                // Subscription SKUs are recorded as pending-consumed and consumed through the
                // current singleton, which may be a different agent than agentRef holds.
                if (!isOneTimeSku(purchase.getSku())) {
                    BillingAgent.addPendingConsumed(appContext, purchase.getPurchaseToken());

                    if (instance != null) {
                        instance.consumePurchase(purchase);
                    }
                }

                if (instance != null) {
                    instance.dismissLoadingDialog();
                }
            } catch (Exception e) {
                LogUtils.debug(TAG, "verify exception: " + e.getMessage());
                if (agentRef.get() != null) {
                    agentRef.get().showVerifyFailedDialog(purchase);
                }

                Map<String, String> params = new HashMap<>();
                params.put("vip_type", purchase.getSku());
                params.put("vpn_connected", String.valueOf(VpnAgent.getInstance(appContext).isConnected()));
                AppHelper.sendStatEvent(appContext, "vip_change_fail", params);
            }

            // Runs after success and failure alike, releasing the two-minute skip for this token.
            BillingAgent.removePendingSku(appContext, purchase.getPurchaseToken());
        }
    }
}
