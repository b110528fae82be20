package com.zentetro.vpnsecurity.privacy.service;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.ServerListTask;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zentetro.vpnsecurity.privacy.activity.iap.VipPromotionActivity;

import java.util.Map;

/**
 * Handles pushed data messages; a "deep_link" whose path is "/server" and whose action is
 * "refresh" triggers a forced server list refresh; a "/promotion" link opens the offer page with
 * the pushed data as its extras.
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        String deepLink = message.getData().get("deep_link");
        if (!TextUtils.isEmpty(deepLink)) {
            Uri uri = Uri.parse(deepLink);
            // Path and action are matched case-insensitively; any other link is ignored.
            if ("/server".equalsIgnoreCase(uri.getPath()) && "refresh".equalsIgnoreCase(uri.getQueryParameter("action"))) {
                // Skip when a server list request is already in progress
                if (!ServerListTask.isRunning()) {
                    VpnAgent.getInstance(AppFirebaseMessagingService.this).refreshServers(true);
                }
            } else if ("/promotion".equalsIgnoreCase(uri.getPath())) {
                Intent intent = new Intent(this, VipPromotionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
                startActivity(intent);
            }
        }
    }

}
