/*
 * Static helpers that build and show AlertDialogs: a promotion offer after repeated connect
 * failures, two dialogs that disconnect the VPN and end the process, a rate-limited upgrade
 * prompt, and an unsupported-system notice. Remote JSON config drives the promotion and upgrade
 * dialogs. Their boolean results tell the caller whether a dialog was actually shown, and
 * listeners report which button was pressed. Several dialogs cannot be cancelled and kill the
 * app's process when their button or dismissal runs.
 */
package com.zentetro.vpnsecurity.privacy.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.ad.util.AppConfigUtil;
import co.mellevel.lib.ad.store.StoreHelper;
import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.stat.config.RemoteConfigStore;

import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.util.AppHelper;
import com.zentetro.vpnsecurity.privacy.util.AppPrefs;
import com.vpn.hub.R;

import org.json.JSONObject;

public class PromoDialogs {

    public static boolean showPromoAd(final Context context, int connectFailCount,
                                      final PromoListener listener) {
        JSONObject promoteApp = AppConfigUtil.getPromoteAppConfig(context);
        JSONObject configParams = RemoteConfigStore.getConfig("home_ad_show_params");
        // Defaults to 4 when the config object or its key is missing.
        int retryTimesToShow = 4;
        if (configParams != null) {
            retryTimesToShow = configParams.optInt("retry_times_to_show", 4);
        }
        // A configured threshold below 3 turns the promotion off entirely instead of lowering the
        // bar, e.g. retry_times_to_show 2 returns false.
        if (retryTimesToShow < 3) return false;

        // With threshold 4, failure counts 0 to 3 return false. Counts of 4 or more continue only
        // if a promote config exists and the user is not VIP.
        if (connectFailCount < retryTimesToShow
                || promoteApp == null
                || AccountManager.isVip()) {
            return false;
        }

        // getString throws JSONException when any of these keys is missing; the catch below turns
        // that, or any failure while showing, into a false return.
        try {
            String btnText = promoteApp.getString("btn_action") + "(AD)";
            final String appPkgName = promoteApp.getString("app_pkg_name");
            final String appUrl = promoteApp.getString("app_url");
            // use_track_url defaults to true, so the tracking URL is opened unless the config
            // turns it off.
            final boolean useTrackingUrl = promoteApp.optBoolean("use_track_url", true);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.connect_timeout_title));
            builder.setMessage(context.getString(R.string.connect_timeout_description));
            builder.setPositiveButton(context.getString(R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    StatTracker.logEvent(context, "promote_card_click", "retry");
                    if (listener != null) {
                        listener.onRetry();
                    }
                }
            });

            builder.setNegativeButton(btnText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    StatTracker.logEvent(context, "promote_card_click", "open_app_url");
                    if (useTrackingUrl) {
                        StoreHelper.openAppUrl(context, appUrl);
                    } else {
                        StoreHelper.openAppPage(context, appPkgName);
                    }
                    if (listener != null) {
                        listener.onOpenApp();
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

            // Logged only after show returned without throwing.
            StatTracker.logEvent(context, "promote_card_show");

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isWarningNeeded(Context context) {
        return false;
    }

    /**
     * 显示假软件警告
     */
    public static void showCounterfeitWarning(final Context context) {
        // Any connected VPN session is disconnected before the warning appears.
        VpnAgent agent = VpnAgent.getInstance(context);
        if (agent.isConnected()) {
            agent.disconnect();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(R.string.anti_counterfeiting_tip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.cancel();
                    // Cancel and the store call run in the same click handler; an exception from
                    // either is ignored.
                    AppHelper.openInStore(context, context.getPackageName());
                } catch (Exception ignored) {

                }
            }
        });
        TextView message = new TextView(context);
        message.setTextColor(context.getResources().getColor(R.color.dialog_msg_text_gray));
        message.setText(context.getString(R.string.counterfeiting_software_tip));
        // Uses the system display density, not the context's, for the pixel sizes below: 16 dp
        // icon gap, 24 dp padding on three sides and 8 dp at the bottom.
        float density = Resources.getSystem().getDisplayMetrics().density;
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_fake_software_warn);
        // setCompoundDrawables needs bounds already set on the drawable; here they are its
        // intrinsic size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        message.setCompoundDrawablePadding((int) (16 * density));
        // A resource boolean puts the icon on the right for right-to-left layouts and on the left
        // otherwise.
        if (context.getResources().getBoolean(R.bool.is_right_to_left)) {
            message.setCompoundDrawables(null, null, drawable, null);
        } else {
            message.setCompoundDrawables(drawable, null, null, null);
        }
        message.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (24 * density);
        message.setPadding(padding, padding, padding, (int) (density * 8));
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        AlertDialog dialog = builder.create();
        dialog.setView(message);
        dialog.setCanceledOnTouchOutside(false);
        // With back and outside touches both disabled, the button is the only way to close the
        // dialog.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal, including the one caused by the button's cancel, ends the app
                // process.
                Process.killProcess(Process.myPid());
            }
        });
        dialog.show();
    }

    public static void showAvoidDialog(final Context context) {
        VpnAgent agent = VpnAgent.getInstance(context);
        if (agent.isConnected()) {
            agent.disconnect();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.text_dlg_note);
        builder.setMessage(R.string.text_dlg_avoid_msg);
        builder.setPositiveButton(R.string.text_dlg_avoid_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {

                }
                // The process is killed even if dismissing threw.
                Process.killProcess(Process.myPid());
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static boolean showUpgradeDialog(final Context context, final UpgradeListener listener) {
        JSONObject upgradeConfig = RemoteConfigStore.getConfig("upgrade_config");
        if (upgradeConfig == null) return false;

        String title = upgradeConfig.optString("title");
        String content = upgradeConfig.optString("content");
        String upgradeBtn = upgradeConfig.optString("upgrade_btn");

        // Defaults are version 0, a 48-hour gap between prompts, and at most 3 prompts per target
        // version.
        int versionCode = upgradeConfig.optInt("version_code", 0);
        int hoursLimit = upgradeConfig.optInt("hours_limit", 48);
        int sameVersionTimesLimit = upgradeConfig.optInt("single_version_show_times_limit", 3);

        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content) || TextUtils.isEmpty(upgradeBtn)) {
            return false;
        }

        boolean needUpgrade = AppHelper.getVersionCode(context) < versionCode;
        if (!needUpgrade) {
            return false;
        }

        int showedTimes = 0;
        // The record is stored as "versionCode,count", for example "57,2".
        String singleVersionUpgradeTimesCount = AppPrefs.getSingleVersionUpgradeTimesCount(context);

        if (!TextUtils.isEmpty(singleVersionUpgradeTimesCount)) {
            // The stored count applies only to the same target version. A record for another
            // version leaves showedTimes at 0, e.g. stored "56,3" with target 57 starts from zero.
            if (singleVersionUpgradeTimesCount.startsWith(versionCode + ",")) {
                String[] records = singleVersionUpgradeTimesCount.split(",");
                if (records.length >= 2) {
                    try {
                        // A non-numeric count is logged and suppresses the prompt rather than
                        // resetting the record.
                        showedTimes = Integer.valueOf(records[1]);
                    } catch (Throwable e) {
                        Crashlytics.logException(e);
                        return false;
                    }
                }
            }
            // For example, stored "57,3" with limit 3 returns false.
            if (showedTimes >= sameVersionTimesLimit) return false;
        }


        long lastDialogTime = AppPrefs.getLastUpgradeDialogTime(context);
        // The trailing 1000L makes the product a long: 48 hours gives 172,800,000 ms, and the
        // prompt needs strictly more time than that since the last one.
        boolean needShow = System.currentTimeMillis() - lastDialogTime > hoursLimit * 60 * 60 * 1000L;

        if (!needShow) return false;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton(upgradeBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppHelper.openInStore(context, context.getPackageName());
                if (listener != null) {
                    listener.onUpgrade();
                }
            }
        });

        Dialog dialog = builder.create();
        // The time is saved before show and the count after it. A show that throws still starts
        // the wait but does not use up one of the per-version showings.
        AppPrefs.setLastUpgradeDialogTime(context);
        dialog.show();
        AppPrefs.setSingleVersionUpgradeTimesCount(context, versionCode + "," + (showedTimes + 1));

        // Attached after show; it still fires when the dialog is later dismissed, including after
        // the upgrade button.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });

        return true;
    }

    public static void showUnsupportedDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.no_vpn_support_system);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The process ends right after the user acknowledges; the dialog cannot be closed
                // any other way.
                Process.killProcess(Process.myPid());
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Reports which promotion button was pressed; both calls are skipped for a null listener.
     */
    public interface PromoListener {
        void onRetry();

        void onOpenApp();
    }

    /**
     * onUpgrade runs on the button and onDismiss on any dismissal, so a button press can trigger
     * both.
     */
    public interface UpgradeListener {
        void onDismiss();

        void onUpgrade();
    }

}
