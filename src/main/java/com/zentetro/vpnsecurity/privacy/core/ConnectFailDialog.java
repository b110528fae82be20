/*
 * Shows a connection-failure dialog whose guide text and two button captions come from a JSON
 * config, offering a retry and an upgrade action. The constructor runs setupViews, which clears
 * canShow when the config or any of its three texts is missing; show then does nothing. Each
 * button click dismisses the dialog first, then calls the optional listener and logs an event.
 * Each successful show increments a stored show counter.
 */
package com.zentetro.vpnsecurity.privacy.core;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.util.AppHelper;
import com.zentetro.vpnsecurity.privacy.util.AppPrefs;
import com.zentetro.vpnsecurity.privacy.util.GuideHelper;
import com.vpn.hub.R;

import org.json.JSONObject;

public class ConnectFailDialog extends AppCompatDialog implements View.OnClickListener {
    /**
     * Set only during construction and never turned back to true.
     */
    private boolean canShow = true;
    private ConnectFailListener listener;

    public ConnectFailDialog(Context context) {
        super(context, R.style.ACDialogTheme);
        setContentView(R.layout.layout_abnormal_vip_guide);

        setupViews();
    }

    private void setupViews() {
        TextView descTv = findViewById(R.id.descTv);
        TextView negativeTv = findViewById(R.id.negativeTv);
        TextView positiveTv = findViewById(R.id.positiveTv);
        ImageView closeImg = findViewById(R.id.closeImg);

        JSONObject jsonObject = GuideHelper.getAbnormalGuideConfig(getContext());
        // Returning here leaves the views without text or click listeners, which is why show must
        // refuse to display the dialog.
        if (jsonObject == null) {
            canShow = false;
            return;
        }
        String guideText = jsonObject.optString("guide_text");
        String positiveText = jsonObject.optString("positive_text");
        String negativeText = jsonObject.optString("negative_text");

        // optString returns an empty string for a missing key, so all three keys must be present
        // and non-empty.
        if (TextUtils.isEmpty(guideText) || TextUtils.isEmpty(positiveText) || TextUtils.isEmpty(negativeText)) {
            canShow = false;
            return;
        }

        if (closeImg != null) {
            closeImg.setOnClickListener(this);
        }

        if (negativeTv != null) {
            negativeTv.setOnClickListener(this);
            negativeTv.setText(negativeText);
        }

        if (positiveTv != null) {
            positiveTv.setOnClickListener(this);
            positiveTv.setText(positiveText);
        }

        if (descTv != null) {
            descTv.setText(guideText);
        }
    }

    @Override
    public void dismiss() {
        // Any failure from the base dismiss is swallowed, so callers may dismiss even when the
        // window can no longer be removed.
        try {
            super.dismiss();
        } catch (Throwable ignored) {

        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.closeImg) {
            dismiss();
        } else if (view.getId() == R.id.negativeTv) {
            // The dialog is closed before the listener runs, so onRetry sees it already dismissed.
            dismiss();
            if (listener != null) {
                listener.onRetry();
            }
            AppHelper.logEvent(getContext(), "vpn_6_connect_fail_popup_retry");
        } else if (view.getId() == R.id.positiveTv) {
            dismiss();
            if (listener != null) {
                listener.onUpgrade();
            }
            AppHelper.logEvent(getContext(), "vpn_6_connect_fail_popup_upgrade");
        }
    }

    @Override
    public void show() {
        if (!canShow) return;

        try {
            // If super.show throws, neither the event nor the counter update happens; the error
            // goes to Crashlytics instead.
            super.show();
            AppHelper.logEvent(getContext(), "vpn_6_connect_fail_popup_show");
            // Read, increment, write: a stored 2 becomes 3.
            int showTimes = AppPrefs.getAbnormalVipGuideShowTimes(getContext());
            AppPrefs.setAbnormalVipGuideShowTimes(getContext(), ++showTimes);
        } catch (Throwable e) {
            Crashlytics.logException(e);
        }
    }

    public void setListener(ConnectFailListener listener) {
        this.listener = listener;
    }

    /**
     * Set through setListener; both callbacks are skipped when no listener is set.
     */
    public interface ConnectFailListener {

        void onRetry();

        void onUpgrade();
    }
}
