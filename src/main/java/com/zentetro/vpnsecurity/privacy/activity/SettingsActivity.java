/*
 * Shows the settings screen: two switches backed by stored values and, only when the VPN agent
 * reports IPsec support, a radio group that picks the protocol. setupViews loads each switch's
 * stored state before attaching the shared listener, so the initial setChecked calls neither save
 * anything nor open the dialog. Turning notifications off saves false first and then asks for
 * confirmation; answering no re-checks the switch, which runs the listener again and saves true.
 * Choosing a radio button sets the protocol string on the agent and applies it at once.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;

import com.zentetro.vpnsecurity.privacy.util.AppPrefs;
import com.vpn.hub.R;

public class SettingsActivity extends BaseActivity {

    /**
     * Set to this activity in onCreate before setupViews runs; every listener reads it, so they
     * rely on that order.
     */
    private Context context;
    private SwitchCompat notificationSwitch;
    /**
     * One listener serves both switches and tells them apart by view id; any other id is ignored.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.connect_vpn_starts_btn) {
                AppPrefs.setConnectWhenVpnStarts(context, isChecked);

            } else if (buttonView.getId() == R.id.switchNotification) {
                // The new value is saved before the dialog appears, so leaving the dialog through
                // the positive button keeps notifications off.
                ACVpnService.setNotificationEnabled(context, isChecked);
                if (!isChecked) {
                    showNotificationDialog();
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        context = this;
        setupViews();
    }

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // setSupportActionBar has just installed the toolbar, so the action bar is used here
        // without a null check.
        actionBar.setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.textview_about_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, AboutActivity.class));
            }
        });
        SwitchCompat connectVpnStart = findViewById(R.id.connect_vpn_starts_btn);
        notificationSwitch = findViewById(R.id.switchNotification);
        boolean isAutoStart = AppPrefs.isConnectWhenVpnStarts(context);
        boolean isNotification = ACVpnService.isNotificationEnabled(context);
        // Checked states are set before the listeners are attached; in the other order each launch
        // would save the same values again and, with notifications off, open the confirmation
        // dialog.
        connectVpnStart.setChecked(isAutoStart);
        notificationSwitch.setChecked(isNotification);
        connectVpnStart.setOnCheckedChangeListener(checkedChangeListener);
        notificationSwitch.setOnCheckedChangeListener(checkedChangeListener);

        // Without IPsec support none of the mode views are touched and no protocol listener is
        // set.
        if (VpnAgent.getInstance(context).isIpsecSupported()) {
            findViewById(R.id.tvConnectionMode).setVisibility(View.VISIBLE);
            RadioGroup radioGroup = findViewById(R.id.rgMode);
            radioGroup.setVisibility(View.VISIBLE);
            findViewById(R.id.tvOpenVpn).setVisibility(View.VISIBLE);
            findViewById(R.id.tvIPsec).setVisibility(View.VISIBLE);
            findViewById(R.id.divider1).setVisibility(View.VISIBLE);
            // Any protocol other than "ov", null included, checks rbIPsec; this happens before the
            // listener is attached, so the initial selection does not call applyProtocol.
            if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "ov")) {
                radioGroup.check(R.id.rbOpenVpn);
            } else {
                radioGroup.check(R.id.rbIPsec);
            }
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    VpnAgent vpnAgent = VpnAgent.getInstance(context);
                    // Each choice stores the protocol string and then applies it; an unknown
                    // checked id changes nothing.
                    if (checkedId == R.id.rbOpenVpn) {
                        vpnAgent.setProtocol("ov");
                        vpnAgent.applyProtocol();
                    } else if (checkedId == R.id.rbIPsec) {
                        vpnAgent.setProtocol("ipsec");
                        vpnAgent.applyProtocol();
                    }
                }
            });
        }
    }

    /**
     * Asks the user to confirm turning notifications off. The negative button re-checks the
     * switch, which re-enters checkedChangeListener with true and saves it; the positive button
     * only dismisses, leaving the saved false in place.
     */
    private void showNotificationDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(R.string.notification_switch_title);
        builder.setMessage(R.string.notification_switch_message);
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notificationSwitch.setChecked(true);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.show();
        // Touches outside the dialog do not dismiss it, so the user has to pick a button.
        dialog.setCanceledOnTouchOutside(false);
    }

}
