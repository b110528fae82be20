/*
 * Runs a subscription purchase page. Subclasses supply the layout and the VIP-state rendering;
 * this base reads a remote "iap_config" JSON to pick SKU ids, fallback prices, promotion SKUs and
 * an introductory offer. Per-plan prices come from the "billing.prefs" cache when it is complete
 * and under a day old. Otherwise they come from a billing SKU query, whose SkuPriceListener writes
 * both the cache and the activity fields before calling updatePriceViews; a delayed handler
 * message shows fallbacks if that query is slow. Tapping a plan starts a purchase through the
 * shared BillingAgent and remembers the matching promotion SKU, so a later back press after a
 * failed purchase can open VipPromotionActivity. A broadcast receiver and the billing listener
 * keep the VIP status views current until onDestroy detaches them.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.utils.VpnActionNames;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.stat.config.RemoteConfigStore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.activity.BaseActivity;
import com.zentetro.vpnsecurity.privacy.billing.AgentCallback;
import com.zentetro.vpnsecurity.privacy.billing.BillingAgent;
import com.zentetro.vpnsecurity.privacy.billing.BillingStateListener;
import com.zentetro.vpnsecurity.privacy.billing.SkuDetailsCache;
import com.zentetro.vpnsecurity.privacy.util.AppHelper;
import com.vpn.hub.R;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractVipActivity extends BaseActivity implements View.OnClickListener, BillingStateListener, AgentCallback {
    protected Context context;
    /**
     * Shared agent from BillingAgent.getInstance; this activity is added as its listener in
     * onCreate and removed in onDestroy, and is set as its callback only while a purchase started
     * from onClick is pending.
     */
    private BillingAgent billingAgent;
    private UserInfoReceiver userInfoReceiver;

    protected LinearLayout layout1Month;
    protected LinearLayout layout12Months;
    protected TextView layoutTryVip;
    protected LinearLayout layoutSubscription;
    protected TextView vipPlanText;
    protected TextView renewTitleText;
    protected TextView renewDayText;
    protected TextView subscriptionStatusText;
    protected TextView savePercentText;
    protected ProgressBar progressBar1Month;
    protected ProgressBar progressBar12Months;
    protected TextView price1MonthText;
    protected TextView price12MonthsText;
    protected TextView introductoryText;
    protected TextView noAdText;
    protected TextView fasterConnectionText;
    protected TextView worldWideText;
    protected TextView deviceLimitsText;
    /**
     * Display prices for the regular plans, loaded from prefs or the SKU query. originYearPrice
     * holds a per-month figure (yearly amount divided by 12), and originMonthPrice holds the
     * introductory amount when the monthly SKU has one.
     */
    private String originMonthPrice;
    private String originYearPrice;
    private String originTrialPrice;
    /**
     * Formatted share that the yearly plan saves against the monthly one, computed by
     * getYearlySavePercent; when it is empty, updatePriceViews shows savedPercent instead.
     */
    private String yearlySavePercent;
    /**
     * Read from the "entrance" intent extra; passed to the agent as the purchase source and used
     * as a stat parameter. trackBuyClick logs nothing when it is empty.
     */
    private String entrance;
    /**
     * Full monthly price charged after the introductory period, shown as the second value of the
     * introductory description.
     */
    private String introductoryPriceAfter;

    /*Iap config*/
    private String savedPercent = "75%";
    /**
     * Fallback price strings shown through formatPrice(String) when no fetched price is usable;
     * remote config may replace them. They must start with a one-character symbol for that
     * formatting to apply.
     */
    private String monthPrice = "$11.99";
    private String yearPrice = "$2.99";
    private String fallbackIntroPrice = "$4.99";
    /**
     * Promotion fields stay null unless applyPromotionConfig fills them, and a null SKU means no
     * promotion for that plan. Prices and percents may later be replaced from prefs or by the SKU
     * query.
     */
    private String monthPromoSku, yearPromoSku, trialPromoSku;
    private String monthPromoPrice, yearPromoPrice, trialPromoPrice;
    private String monthPromoPercent, yearPromoPercent, trialPromoPercent;
    /**
     * Promotion SKU matching the plan last tapped; showPromotionIfNeeded compares it with the
     * three promotion SKUs to choose which offer to open.
     */
    private String pendingSku;
    /**
     * A back press sooner than this many milliseconds after clickTime shows no promotion. Remote
     * config can override the value.
     */
    private long minMillisBeforeCancel = 3000L;
    /**
     * Set to true by onPurchaseFailed; showPromotionIfNeeded needs it before any promotion is
     * shown.
     */
    private boolean billingReady = false;
    private long clickTime;
    /**
     * Set by applyIntroductoryConfig; makes updatePriceViews show the introductory description
     * instead of the save percent, and makes refreshSkuPrices require a cached after-price.
     */
    protected boolean isIntroductory = false;//introductory promotion

    /*Remote config sku id*/
    private String monthSku = "sub_1_month";
    private String yearSku = "sub_12_months";
    private String trialSku = "sub_1_month_trial";

    /**
     * Created without a Looper while the activity is built, so messages run on that thread.
     * Message 0 is the price fallback posted by refreshSkuPrices; any other message is left
     * unhandled.
     */
    private Handler priceUpdateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    updatePriceViews();
                    return true;
                default:
                    return false;
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field so the static-context code paths and the nested helpers can reach this
        // activity as a Context.
        context = this;
        billingAgent = BillingAgent.getInstance(this);
        entrance = getIntent().getStringExtra("entrance");
        // The layout must be set before bindViews, because every findViewById in it reads this
        // content view.
        setContentView(getLayoutId());

        // Order matters here. bindViews must run before loadIapConfig, which writes into the text
        // views and changes layout12Months. loadIapConfig must run before refreshSkuPrices, which
        // uses the configured SKU ids as prefs keys and checks isIntroductory.
        bindViews();
        loadIapConfig();
        if (!AccountManager.isVip()) {
            refreshSkuPrices();
        }

        userInfoReceiver = new UserInfoReceiver();
        // Listens for step broadcasts so the VIP views refresh when user info is reloaded; it is
        // unregistered in onDestroy.
        registerReceiver(userInfoReceiver, new IntentFilter(VpnActionNames.getStepAction(context)));
        billingAgent.addListener(this);

        Map<String, String> params = new HashMap<>();
        params.put("entrance", getIntent().getStringExtra("entrance"));
        StatTracker.logEvent(context, "vip_buy_guide_show", params);
    }

    /**
     * Applies the remote "iap_config" object. Without it every field keeps its default. VIP users
     * only get the feature descriptions; the price and promotion settings below apply only to
     * non-VIP users.
     */
    private void loadIapConfig() {
        JSONObject jsonObject = RemoteConfigStore.getConfig("iap_config");
        if (jsonObject == null) return;

        JSONArray jsonArray = jsonObject.optJSONArray("descriptions");
        if (jsonArray != null) {
            // Entries 0 to 3 replace the four feature texts in order. Empty entries, entries past
            // index 3 and text views absent from the layout are skipped.
            for (int i = 0; i < jsonArray.length(); i++) {
                String text = jsonArray.optString(i);
                if (!TextUtils.isEmpty(text)) {
                    if (i == 0 && noAdText != null) {
                        noAdText.setText(text);
                        continue;
                    }
                    if (i == 1 && fasterConnectionText != null) {
                        fasterConnectionText.setText(text);
                        continue;
                    }
                    if (i == 2 && worldWideText != null) {
                        worldWideText.setText(text);
                        continue;
                    }
                    if (i == 3 && deviceLimitsText != null) {
                        deviceLimitsText.setText(text);
                        continue;
                    }
                }
            }
        }

        //Non-vip do this
        if (AccountManager.isVip()) {
            return;
        }

        String freeText = jsonObject.optString("iap_trial_text");
        if (!TextUtils.isEmpty(freeText)) {
            // layoutTryVip is used without a null check, so every subclass layout needs a
            // layoutTryVip view.
            layoutTryVip.setText(freeText);
        }

        // The introductory step runs last, so its product_id and price override the month values
        // set by applySkuConfig.
        applySkuConfig(jsonObject);

        JSONObject promotionConfig = jsonObject.optJSONObject("promotion_config");
        if (promotionConfig != null) {
            applyPromotionConfig(promotionConfig);
        }

        applyIntroductoryConfig(jsonObject);
    }

    @Override
    public void onBackPressed() {
        // The promotion activity is started before super.onBackPressed finishes this page, so it
        // opens on top of the screen the user returns to.
        showPromotionIfNeeded();
        super.onBackPressed();
    }

    /**
     * Opens the promotion for the last tapped plan only if the user is not VIP and a purchase has
     * failed. Enough time must have passed since the tap, the device must run API 17 or newer, and
     * a promotion SKU must be pending.
     */
    private void showPromotionIfNeeded() {
        if (AccountManager.isVip()) {
            return;
        }

        // Example: with minMillisBeforeCancel 3000, a tap at time T and a back press at T+2000
        // gives 2000 < 3000, so nothing is shown.
        if (!billingReady || (System.currentTimeMillis() - clickTime < minMillisBeforeCancel)) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        if (TextUtils.isEmpty(pendingSku)) {
            return;
        }

        // Each branch needs both the promotion price and the percent. It records the show time,
        // which makes applyPromotionConfig skip loading promotions for day_interval days. When no
        // regular price was fetched, it sends a literal original price.
        Intent intent;
        if (TextUtils.equals(pendingSku, monthPromoSku)) {
            if (TextUtils.isEmpty(monthPromoPrice) || TextUtils.isEmpty(monthPromoPercent)) {
                return;
            }

            SharedPreferences pref = context.getSharedPreferences("billing.prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("last_time_show_promotion", System.currentTimeMillis());
            editor.apply();

            intent = new Intent(context, VipPromotionActivity.class);
            intent.putExtra("promotion_price", monthPromoPrice);
            intent.putExtra("saved_percent", monthPromoPercent);
            intent.putExtra("origin_price", (TextUtils.isEmpty(originMonthPrice) ? "$11.99" : originMonthPrice));
            intent.putExtra("is_trial", false);
            intent.putExtra("promotion_id", monthPromoSku);
        } else if (TextUtils.equals(pendingSku, yearPromoSku)) {
            if (TextUtils.isEmpty(yearPromoPrice) || TextUtils.isEmpty(yearPromoPercent)) {
                return;
            }

            SharedPreferences pref = context.getSharedPreferences("billing.prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("last_time_show_promotion", System.currentTimeMillis());
            editor.apply();

            intent = new Intent(context, VipPromotionActivity.class);
            intent.putExtra("promotion_price", yearPromoPrice);
            intent.putExtra("saved_percent", yearPromoPercent);
            intent.putExtra("origin_price", TextUtils.isEmpty(originYearPrice) ? "$2.99" : originYearPrice);
            intent.putExtra("is_trial", false);
            intent.putExtra("promotion_id", yearPromoSku);
        } else if (TextUtils.equals(pendingSku, trialPromoSku)) {
            if (TextUtils.isEmpty(trialPromoPrice) || TextUtils.isEmpty(trialPromoPercent)) {
                return;
            }

            SharedPreferences pref = context.getSharedPreferences("billing.prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("last_time_show_promotion", System.currentTimeMillis());
            editor.apply();

            intent = new Intent(context, VipPromotionActivity.class);
            intent.putExtra("promotion_price", trialPromoPrice);
            intent.putExtra("saved_percent", trialPromoPercent);
            intent.putExtra("origin_price", (TextUtils.isEmpty(originTrialPrice) ? "$11.99" : originTrialPrice));
            // Only the trial branch marks the offer as a trial.
            intent.putExtra("is_trial", true);
            intent.putExtra("promotion_id", trialPromoSku);
        } else {
            return;
        }

        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration from onCreate and drops this activity as the agent's listener
        // and callback.
        unregisterReceiver(userInfoReceiver);
        billingAgent.removeListener(this);
        billingAgent.setCallback(null);
        super.onDestroy();
    }

    /**
     * Every view id here must exist in each subclass layout. refreshVipState runs last, so
     * subclasses can use all the bound fields.
     */
    protected void bindViews() {
        findViewById(R.id.imageViewCancel).setOnClickListener(this);
        layout1Month = findViewById(R.id.layout1Month);
        layout1Month.setOnClickListener(this);
        layout12Months = findViewById(R.id.layout12Months);
        layout12Months.setOnClickListener(this);
        layoutTryVip = findViewById(R.id.layoutTryVip);
        layoutTryVip.setOnClickListener(this);
        layoutSubscription = findViewById(R.id.layoutSubscription);
        vipPlanText = findViewById(R.id.textViewVipPlan);
        renewTitleText = findViewById(R.id.textViewRenewTitle);
        renewDayText = findViewById(R.id.textViewRenewDay);
        subscriptionStatusText = findViewById(R.id.textViewSubscriptionStatus);
        savePercentText = findViewById(R.id.textViewSavePercent);
        progressBar1Month = findViewById(R.id.progressbar1Month);
        progressBar12Months = findViewById(R.id.progressbar12Months);
        price1MonthText = findViewById(R.id.textView1MonthPrice);
        price12MonthsText = findViewById(R.id.textView12MonthsPrice);
        introductoryText = findViewById(R.id.introductoryTextView);

        noAdText = findViewById(R.id.textViewNoAd);
        fasterConnectionText = findViewById(R.id.textViewFasterConnection);
        worldWideText = findViewById(R.id.textViewWorldWide);
        deviceLimitsText = findViewById(R.id.textViewDeviceLimits);

        refreshVipState();
    }

    /**
     * Loads cached prices, then decides whether to query the store. Any configured promotion SKU
     * without a cached price forces a query. A complete cache that is under a day old is shown at
     * once.
     */
    private void refreshSkuPrices() {
        SharedPreferences pref = context.getSharedPreferences("billing.prefs", MODE_PRIVATE);
        originMonthPrice = pref.getString(monthSku, null);
        originYearPrice = pref.getString(yearSku, null);
        originTrialPrice = pref.getString(trialSku, null);
        introductoryPriceAfter = pref.getString(monthSku + "_after_introductory", null);
        yearlySavePercent = pref.getString(monthSku + "_saved_percent_y2m", null);

        // Time of the last successful SKU response, written by SkuPriceListener; 0 means no query
        // has succeeded yet.
        long lastUpdateTime = pref.getLong("refresh_sku_prices_time3", 0);

        if (!TextUtils.isEmpty(monthPromoSku)) {
            String promotionPrice = pref.getString(monthPromoSku, null);
            if (!TextUtils.isEmpty(promotionPrice)) {
                monthPromoPrice = promotionPrice;
            } else {
                // Zeroing the timestamp makes needReload true below, so a missing promotion price
                // is always fetched.
                lastUpdateTime = 0;
            }

            // Falls back to the current percent, which may come from the promotion config.
            monthPromoPercent = pref.getString(monthPromoSku + "_saved_percent", monthPromoPercent);
        }

        if (!TextUtils.isEmpty(yearPromoSku)) {
            String promotionPrice = pref.getString(yearPromoSku, null);
            if (!TextUtils.isEmpty(promotionPrice)) {
                yearPromoPrice = promotionPrice;
            } else {
                lastUpdateTime = 0;
            }

            yearPromoPercent = pref.getString(yearPromoSku + "_saved_percent", yearPromoPercent);
        }

        if (!TextUtils.isEmpty(trialPromoSku)) {
            String promotionPrice = pref.getString(trialPromoSku, null);
            if (!TextUtils.isEmpty(promotionPrice)) {
                trialPromoPrice = promotionPrice;
            } else {
                lastUpdateTime = 0;
            }

            trialPromoPercent = pref.getString(trialPromoSku + "_saved_percent", trialPromoPercent);
        }

        // Example: cached at 10:00 and checked at 09:00 the next day gives 23 hours, which is
        // below 86,400,000 ms, so there is no reload if every price is present.
        boolean needReload = System.currentTimeMillis() - lastUpdateTime > 24 * 60 * 60 * 1000L;
        // In introductory mode the after-introductory price must also be cached; otherwise the
        // store is queried.
        if (!needReload && !TextUtils.isEmpty(originMonthPrice)
                && !TextUtils.isEmpty(originYearPrice) && !TextUtils.isEmpty(originTrialPrice)
                && (!isIntroductory || !TextUtils.isEmpty(introductoryPriceAfter))) {
            updatePriceViews();
            return;
        }

        // Every SKU id goes into skuIds for the query.
        List<String> skuIds = new ArrayList<>();
        List<String> promoSkuIds = new ArrayList<>();
        skuIds.add(monthSku);
        skuIds.add(yearSku);
        skuIds.add(trialSku);
        if (!TextUtils.isEmpty(monthPromoSku)) {
            skuIds.add(monthPromoSku);
            promoSkuIds.add(monthPromoSku);
        }
        if (!TextUtils.isEmpty(yearPromoSku)) {
            skuIds.add(yearPromoSku);
            promoSkuIds.add(yearPromoSku);
        }
        if (!TextUtils.isEmpty(trialPromoSku)) {
            skuIds.add(trialPromoSku);
            promoSkuIds.add(trialPromoSku);
        }

        // Only the promo SKUs go into promoSkuIds. The listener sends their prices to the promo
        // fields; every other SKU updates the regular prices.
        billingAgent.querySkuDetails(BillingClient.SkuType.SUBS, skuIds, new SkuPriceListener(this, promoSkuIds));

        //Use default price, if SKU price request takes too long
        priceUpdateHandler.sendEmptyMessageDelayed(0, 3500);
    }

    /**
     * Static, holding the activity only weakly, so a slow query does not keep a closed page alive.
     * It stores results through the application context even after the activity is gone.
     */
    private static class SkuPriceListener implements SkuDetailsResponseListener {
        private WeakReference<AbstractVipActivity> activityRef;
        private Context appContext;
        private List<String> promoSkuIds;

        SkuPriceListener(AbstractVipActivity activity, List<String> promoSkuIds) {
            appContext = activity.getApplicationContext();
            activityRef = new WeakReference<>(activity);
            this.promoSkuIds = promoSkuIds;
        }

        @Override
        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
            // A failed response changes nothing; the delayed handler message then shows cached or
            // default prices.
            if (responseCode != BillingClient.BillingResponse.OK) {
                return;
            }

            SkuDetailsCache.saveDetails(appContext, skuDetailsList);

            // May be null if the activity has been collected. The save helpers then skip the
            // fields but still write the prefs.
            AbstractVipActivity activity = activityRef.get();
            SharedPreferences pref = appContext.getSharedPreferences("billing.prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("refresh_sku_prices_time3", System.currentTimeMillis());

            // A SKU with a free trial period counts as the trial plan whatever its period. Other
            // SKUs are sorted by P1M or P1Y, and any other period is ignored.
            for (SkuDetails skuDetails : skuDetailsList) {
                String period = skuDetails.getSubscriptionPeriod();
                if (!TextUtils.isEmpty(skuDetails.getFreeTrialPeriod())) {
                    saveTrialPrices(activity, editor, skuDetails, skuDetailsList);
                } else if (TextUtils.equals(period, "P1M")) {
                    saveMonthlyPrices(activity, editor, skuDetails, skuDetailsList);
                } else if (TextUtils.equals(period, "P1Y")) {
                    saveYearlyPrices(activity, editor, skuDetails, skuDetailsList);
                }
            }
            // One apply commits the timestamp and all prices together.
            editor.apply();

            if (activity != null) {
                activity.updatePriceViews();
            }
        }

        /**
         * Stores the full trial price and, for a promotion trial SKU, its save percent against a
         * matching regular trial SKU.
         */
        private void saveTrialPrices(AbstractVipActivity activity, SharedPreferences.Editor editor, SkuDetails skuDetails, List<SkuDetails> detailsList) {
            String sku = skuDetails.getSku();
            String priceTag = formatFullPrice(skuDetails);
            String savePercent = getPromoSavePercent(skuDetails, detailsList);
            if (activity != null) {
                if (isPromoSku(sku)) {
                    activity.trialPromoPrice = priceTag;
                    activity.trialPromoPercent = savePercent;
                } else {
                    activity.originTrialPrice = priceTag;
                }
            }

            editor.putString(sku, priceTag).putString(sku + "_saved_percent", savePercent);
        }

        /**
         * When the SKU has an introductory price, priceTag shows that introductory amount and
         * afterText keeps the full price for the "after" line. Otherwise priceTag is the full
         * price. Both paths store the yearly save percent under the "_saved_percent_y2m" key.
         */
        private void saveMonthlyPrices(AbstractVipActivity activity, SharedPreferences.Editor editor, SkuDetails skuDetails, List<SkuDetails> detailsList) {
            String introductoryPrice = skuDetails.getIntroductoryPrice();
            String sku = skuDetails.getSku();
            String yearSavePercent = getYearlySavePercent(skuDetails, detailsList);
            if (!TextUtils.isEmpty(introductoryPrice)) {
                String priceTag = formatPrice(skuDetails, 1.0f, true);
                String afterText = formatFullPrice(skuDetails);
                String savePercent = getPromoSavePercent(skuDetails, detailsList);
                if (activity != null) {
                    if (isPromoSku(sku)) {
                        activity.monthPromoPrice = priceTag;
                        activity.monthPromoPercent = savePercent;
                    } else {
                        activity.originMonthPrice = priceTag;
                        activity.introductoryPriceAfter = afterText;
                        activity.yearlySavePercent = yearSavePercent;
                    }
                }

                editor.putString(sku, priceTag)
                        .putString(sku + "_saved_percent", savePercent)
                        .putString(sku + "_after_introductory", afterText)
                        .putString(sku + "_saved_percent_y2m", yearSavePercent);
            } else {
                String priceTag = formatFullPrice(skuDetails);
                String savePercent = getPromoSavePercent(skuDetails, detailsList);
                if (activity != null) {
                    if (isPromoSku(sku)) {
                        activity.monthPromoPrice = priceTag;
                        activity.monthPromoPercent = savePercent;
                    } else {
                        activity.originMonthPrice = priceTag;
                        activity.yearlySavePercent = yearSavePercent;
                    }
                }

                editor.putString(sku, priceTag)
                        .putString(sku + "_saved_percent", savePercent)
                        .putString(sku + "_saved_percent_y2m", yearSavePercent);
            }
        }

        /**
         * Stores a per-month figure for the yearly plan. Example: 35,880,000 micros gives 35.88 /
         * 12 = 2.99, shown as "$2.99" for a price written "$35.88".
         */
        private void saveYearlyPrices(AbstractVipActivity activity, SharedPreferences.Editor editor, SkuDetails skuDetails, List<SkuDetails> detailsList) {
            String sku = skuDetails.getSku();
            String priceTag = formatScaledPrice(skuDetails, 1.0f / 12);
            String savePercent = getPromoSavePercent(skuDetails, detailsList);

            if (activity != null) {
                if (isPromoSku(sku)) {
                    activity.yearPromoPrice = priceTag;
                    activity.yearPromoPercent = savePercent;
                } else {
                    activity.originYearPrice = priceTag;
                }
            }

            editor.putString(sku, priceTag)
                    .putString(sku + "_saved_percent", savePercent);
        }

        /**
         * Only promotion SKUs get a percent. It is measured against the first other SKU in the
         * list with the same trial and subscription periods, and is null if there is no such SKU
         * or the promotion costs more.
         */
        private String getPromoSavePercent(SkuDetails skuDetails, List<SkuDetails> detailsList) {
            if (!isPromoSku(skuDetails.getSku())) {
                return null;
            }

            for (SkuDetails details : detailsList) {
                if (TextUtils.equals(skuDetails.getSku(), details.getSku())) {
                    continue;
                }

                if (!TextUtils.equals(skuDetails.getFreeTrialPeriod(), details.getFreeTrialPeriod())) {
                    continue;
                }

                if (!TextUtils.equals(skuDetails.getSubscriptionPeriod(), details.getSubscriptionPeriod())) {
                    continue;
                }

                // Example: regular 11,990,000 micros and promotion 5,990,000 gives 6,000,000 /
                // 11,990,000 ≈ 0.50, formatted as "50%" in an English locale.
                float diff = details.getPriceAmountMicros() - skuDetails.getPriceAmountMicros();
                float savePercent = (1f * diff) / details.getPriceAmountMicros();
                if (savePercent < 0) {
                    return null;
                }

                return NumberFormat.getPercentInstance(Locale.getDefault()).format(savePercent);
            }

            return null;
        }

        private String getYearlySavePercent(SkuDetails skuDetails, List<SkuDetails> detailsList) {
            // The reverse of getPromoSavePercent: only regular monthly SKUs are compared with a
            // yearly one.
            if (isPromoSku(skuDetails.getSku())) {
                return null;
            }

            for (SkuDetails details : detailsList) {
                if (TextUtils.equals(skuDetails.getSku(), details.getSku())) {
                    continue;
                }

                if (!TextUtils.equals(details.getSubscriptionPeriod(), "P1Y")) {
                    continue;
                }

                // Example: monthly 11,990,000 micros and yearly 35,880,000 gives (11.99 − 2.99) /
                // 11.99 ≈ 0.75, so "75%". Only the first P1Y SKU in the list is used.
                long yearlyPrice = details.getPriceAmountMicros();
                long monthAmount = skuDetails.getPriceAmountMicros();
                float savePercent = (monthAmount - yearlyPrice / 12.0f) / monthAmount;
                if (savePercent < 0) {
                    return null;
                }

                return NumberFormat.getPercentInstance(Locale.getDefault()).format(savePercent);
            }

            return null;
        }

        /**
         * Matches against the promotion ids captured when the query started, not the activity's
         * current fields.
         */
        private boolean isPromoSku(String sku) {
            for (String skuId : promoSkuIds) {
                if (TextUtils.equals(sku, skuId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Builds "prefix + amount" from micros instead of reusing the store's text. This allows
         * scaling and a fixed two decimals in the default locale.
         */
        private String formatPrice(SkuDetails skuDetails, float scale, boolean isIntroductory) {
            String intactPrice = isIntroductory ? skuDetails.getIntroductoryPrice() : skuDetails.getPrice();
            if (TextUtils.isEmpty(intactPrice)) return null;

            int index = 0;
            for (; index < intactPrice.length(); index++) {
                if (Character.isDigit(intactPrice.charAt(index))) {
                    break;
                }
            }
            // The prefix is every character before the first digit, so "US$11.99" keeps "US$". A
            // price starting with a digit gets an empty prefix, and one with no digit uses the
            // currency code.
            String currency = index == intactPrice.length() ? skuDetails.getPriceCurrencyCode() : intactPrice.substring(0, index);

            long amount;
            // The introductory micros come as a string. If parsing fails, the error is logged and
            // the regular amount is used.
            if (!isIntroductory || TextUtils.isEmpty(skuDetails.getIntroductoryPriceAmountMicros())) {
                amount = skuDetails.getPriceAmountMicros();
            } else {
                try {
                    amount = Long.parseLong(skuDetails.getIntroductoryPriceAmountMicros());
                } catch (Throwable e) {
                    Crashlytics.logException(e);
                    amount = skuDetails.getPriceAmountMicros();
                }
            }

            // Example: 11,990,000 micros × 1.0 gives 11.99, printed as "11.99", or as "11,99" in
            // locales with a decimal comma.
            float value = amount / 1000000.0f * scale;
            String fmtPrice = String.format(Locale.getDefault(), "%.2f", value);
            return currency + fmtPrice;
        }

        private String formatScaledPrice(SkuDetails skuDetails, float scale) {
            return formatPrice(skuDetails, scale, false);
        }

        private String formatFullPrice(SkuDetails skuDetails) {
            return formatPrice(skuDetails, 1.0f, false);
        }
    }

    /**
     * Hides the progress bars and fills all price texts. It is reached from the cache path, the
     * SKU response or the fallback message.
     */
    private void updatePriceViews() {
        // Drops any pending fallback message, so a response that arrives in time prevents a second
        // redraw with fallback values.
        priceUpdateHandler.removeMessages(0);
        progressBar1Month.setVisibility(View.GONE);
        progressBar12Months.setVisibility(View.GONE);
        price1MonthText.setVisibility(View.VISIBLE);
        price12MonthsText.setVisibility(View.VISIBLE);

        // Fetched strings over 10 characters are replaced by the configured fallback price,
        // keeping the label short.
        if (!TextUtils.isEmpty(originMonthPrice) && originMonthPrice.length() <= 10) {
            price1MonthText.setText(getString(R.string.vip_text_price_per_month, originMonthPrice));
        } else {
            price1MonthText.setText(getString(R.string.vip_text_price_per_month, formatPrice(monthPrice)));
        }

        if (!TextUtils.isEmpty(originYearPrice) && originYearPrice.length() <= 10) {
            price12MonthsText.setText(getString(R.string.vip_text_price_per_month, originYearPrice));
        } else {
            price12MonthsText.setText(getString(R.string.vip_text_price_per_month, formatPrice(yearPrice)));
        }

        if (isIntroductory) {
            savePercentText.setVisibility(View.INVISIBLE);
            introductoryText.setVisibility(View.VISIBLE);
            // Without a fetched after-price, the configured fallback introductory price is
            // formatted and kept in the field.
            if (TextUtils.isEmpty(introductoryPriceAfter)) {
                introductoryPriceAfter = formatPrice(fallbackIntroPrice);
            }

            if (TextUtils.isEmpty(originMonthPrice)) {
                introductoryText.setText(getString(R.string.vip_text_introductory_purchase_description,
                        formatPrice(monthPrice),
                        introductoryPriceAfter));
            } else {
                introductoryText.setText(getString(R.string.vip_text_introductory_purchase_description,
                        originMonthPrice,
                        introductoryPriceAfter));
            }

        } else {
            savePercentText.setVisibility(View.VISIBLE);
            introductoryText.setVisibility(View.GONE);

            // Without a computed yearly save percent, the configured savedPercent is re-formatted
            // for the locale.
            if (!TextUtils.isEmpty(yearlySavePercent)) {
                savePercentText.setText(getString(R.string.vip_text_money_saved_percent, yearlySavePercent));
            } else {
                String savePercent = savedPercent;
                try {
                    // Expects a trailing percent character: "75%" gives 75, then 0.75, formatted
                    // as "75%". If parsing fails, the raw string is shown.
                    int percentValue = Integer.valueOf(savePercent.substring(0, savePercent.length() - 1));
                    String fmtPercent = NumberFormat.getPercentInstance(Locale.getDefault()).format(percentValue / 100.0f);
                    if (!TextUtils.isEmpty(fmtPercent)) savePercent = fmtPercent;
                } catch (Throwable e) {
                    Crashlytics.logException(e);
                }
                savePercentText.setText(getString(R.string.vip_text_money_saved_percent, savePercent));
            }
        }
    }

    /**
     * Treats the first character as the currency symbol and re-prints the rest with two decimals
     * in the default locale, so "$11.99" becomes "$11.99". If parsing fails, the input is returned
     * unchanged.
     */
    protected String formatPrice(String intactPrice) {
        try {
            float value = Float.parseFloat(intactPrice.substring(1));
            String fmtPrice = String.format(Locale.getDefault(), "%.2f", value);
            return intactPrice.charAt(0) + fmtPrice;
        } catch (Throwable e) {
            Crashlytics.logException(e);
        }
        return intactPrice;
    }

    @Override
    public void onClick(View v) {
        // Each plan tile starts its purchase, logs the click, and records which promotion to offer
        // and when the tap happened, for showPromotionIfNeeded.
        switch (v.getId()) {
            case R.id.imageViewCancel:
                onBackPressed();
                break;
            case R.id.layout1Month:
                // The callback and source are set before the purchase starts, so a failure reaches
                // onPurchaseFailed and the source is tied to this purchase.
                billingAgent.setCallback(this);
                billingAgent.setSource(entrance);
                billingAgent.startPurchase(monthSku, BillingClient.SkuType.SUBS);

                trackBuyClick(monthSku);

                // May be null when no month promotion is configured, which disables the promotion
                // for this plan.
                pendingSku = monthPromoSku;
                clickTime = System.currentTimeMillis();
                break;
            case R.id.layout12Months:
                billingAgent.setCallback(this);
                billingAgent.setSource(entrance);
                billingAgent.startPurchase(yearSku, BillingClient.SkuType.SUBS);
                trackBuyClick(yearSku);

                pendingSku = yearPromoSku;
                clickTime = System.currentTimeMillis();
                break;
            case R.id.layoutTryVip:
                billingAgent.setCallback(this);
                billingAgent.setSource(entrance);
                billingAgent.startPurchase(trialSku, BillingClient.SkuType.SUBS);
                trackBuyClick(trialSku);

                pendingSku = trialPromoSku;
                clickTime = System.currentTimeMillis();
        }
    }

    /**
     * Sends one click event with the plan SKU, the VPN connection state and the entrance.
     */
    private void trackBuyClick(String vipType) {
        if (TextUtils.isEmpty(entrance)) return;

        Map<String, String> params = new HashMap<>();
        params.put("vip_type", vipType);
        params.put("vpn_connected", String.valueOf(VpnAgent.getInstance(this).isConnected()));
        params.put("source", entrance);
        AppHelper.sendStatEvent(context, "vip_buy_click", params);
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchaseList) {
        if (purchaseList == null || !AccountManager.isVip()) {
            return;
        }

        for (Purchase purchase : purchaseList) {
            if (TextUtils.equals(purchase.getSku(), AccountManager.currentUser.getVipInfo().getProductId())) {
                // An auto-renewing subscription shows the "on" status with a renew-day title;
                // otherwise it shows "off" with an expire-day title.
                if (purchase.isAutoRenewing()) {
                    subscriptionStatusText.setText(R.string.vip_text_subscription_status_on);
                    renewTitleText.setText(R.string.vip_text_renew_day);
                } else {
                    subscriptionStatusText.setText(R.string.vip_text_subscription_status_off);
                    renewTitleText.setText(R.string.vip_text_expire_day);
                }
                break;
            }
        }
    }

    @Override
    public void onPurchaseFailed() {
        billingAgent.setCallback(null);
        billingReady = true;
    }

    /**
     * Each plan object overrides only the keys it contains. The top-level "saved_percent" is read
     * only when a "month" object exists.
     */
    private void applySkuConfig(JSONObject jsonObject) {
        JSONObject monthObject = jsonObject.optJSONObject("month");
        if (monthObject != null) {
            monthSku = monthObject.optString("product_id", monthSku);
            savedPercent = jsonObject.optString("saved_percent", savedPercent);
            monthPrice = monthObject.optString("price", monthPrice);
        }
        JSONObject yearObject = jsonObject.optJSONObject("year");
        if (yearObject != null) {
            yearSku = yearObject.optString("product_id", yearSku);
            yearPrice = yearObject.optString("price", yearPrice);
        }
        JSONObject trialObject = jsonObject.optJSONObject("trial");
        if (trialObject != null) {
            trialSku = trialObject.optString("product_id", trialSku);
        }
    }

    /**
     * Promotion SKUs are loaded only when the last promotion was shown more than day_interval days
     * ago; otherwise they stay null and no promotion can be shown.
     */
    private void applyPromotionConfig(JSONObject promotionConfig) {
        minMillisBeforeCancel = promotionConfig.optLong("min_millis_before_cancel", 3000);

        SharedPreferences pref = context.getSharedPreferences("billing.prefs", MODE_PRIVATE);
        long lastShowTime = pref.getLong("last_time_show_promotion", 0);
        int dayInterval = promotionConfig.optInt("day_interval", 2);
        // Example: the default of 2 days gives 2 × 86,400,000 = 172,800,000 ms.
        long intervalInMillis = dayInterval * 24L * 60 * 60 * 1000;
        if (System.currentTimeMillis() - lastShowTime > intervalInMillis) {
            JSONObject monthObject = promotionConfig.optJSONObject("month");
            if (monthObject != null) {
                monthPromoSku = monthObject.optString("product_id");
                // All three plans share the single "saved_percent" value from the promotion
                // config.
                monthPromoPercent = promotionConfig.optString("saved_percent");
                monthPromoPrice = monthObject.optString("price");
            }

            JSONObject yearObject = promotionConfig.optJSONObject("year");
            if (yearObject != null) {
                yearPromoSku = yearObject.optString("product_id");
                yearPromoPercent = promotionConfig.optString("saved_percent");
                yearPromoPrice = yearObject.optString("price");
            }

            JSONObject trialObject = promotionConfig.optJSONObject("trial");
            if (trialObject != null) {
                trialPromoSku = trialObject.optString("product_id");
                trialPromoPercent = promotionConfig.optString("saved_percent");
                trialPromoPrice = trialObject.optString("price");
            }
        }
    }

    /**
     * The introductory offer applies only when its config exists, a current user exists and that
     * user has no VIP product id. In every other case a "special_offer_config" may override the
     * monthly SKU and prices.
     */
    private void applyIntroductoryConfig(JSONObject jsonObject) {
        JSONObject introductoryConfig = jsonObject.optJSONObject("introductory_config");

        if ((introductoryConfig == null) || AccountManager.currentUser == null
                || !TextUtils.isEmpty(AccountManager.currentUser.getVipInfo().getProductId())) {
            //using special offer
            JSONObject specialObject = jsonObject.optJSONObject("special_offer_config");
            if (specialObject != null) {
                monthSku = specialObject.optString("product_id", monthSku);
                savedPercent = specialObject.optString("saved_percent", savedPercent);
                monthPrice = specialObject.optString("price", monthPrice);
            }

        } else {
            //using introductory promotion
            monthSku = introductoryConfig.optString("product_id", monthSku);
            monthPrice = introductoryConfig.optString("introductory_price", monthPrice);
            fallbackIntroPrice = introductoryConfig.optString("price", fallbackIntroPrice);
            savedPercent = introductoryConfig.optString("saved_percent", savedPercent);
            isIntroductory = true;

            //Adjust the yearly layout's gone bottom margin
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layout12Months.getLayoutParams();
            params.goneBottomMargin = (int) getResources().getDimension(R.dimen.vip_page_btn_gone_margin_bottom_adjusted);
            layout12Months.setLayoutParams(params);
        }
    }

    /**
     * Inner class, so it can call refreshVipState; other step values are ignored.
     */
    private class UserInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            STEP step = (STEP) intent.getSerializableExtra("step");
            if (step == STEP.STEP_REFRESH_USER_INFO) {
                refreshVipState();
            }
        }
    }

    /**
     * Supplies the layout set in onCreate; it must contain every view id that bindViews looks up.
     */
    protected abstract int getLayoutId();

    /**
     * Called at the end of bindViews and whenever a user-info refresh broadcast arrives.
     */
    protected abstract void refreshVipState();
}
