/*
 * Moves a user record from an older on-disk file into the current account store, then deletes the
 * older preference keys and files. migrateUser is the entry point and passes the application
 * context. migrateUserData reads and parses user_new.dat, saves the user, and copies the VPN
 * credentials into the "vpn_share_preference" preferences. cleanupLegacyFiles runs last on both
 * the success and failure paths, and nothing runs when the older file does not exist.
 */
package com.zentetro.vpnsecurity.privacy.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.common.FileUtils;
import co.mellevel.lib.common.StorageUtils;
import co.mellevel.lib.common.VersionUtils;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VipSubscriptionInfo;
import co.mellevel.lib.stat.util.LogUtils;

import java.io.File;

import org.json.JSONObject;

public class LegacyDataMigrator {
    /**
     * Removes the listed preference keys and user_new.dat every time it runs. Errors are logged,
     * not thrown.
     */
    private static void cleanupLegacyFiles(Context context) {
        try {

            SharedPreferences sp = StorageUtils.getPreferences(context);
            sp.edit()
                    .remove("vpn_account")
                    .remove("vpn_password")
                    .remove("user_info_encryption")
                    .remove("server_list_time")
                    .remove("server_failed_time")
                    .remove("server_failed_time_ipsec")
                    .remove("server_ping_time")
                    .remove("test_server_network")
                    .remove("user_group")
                    .apply();

            String userFilePath = StorageUtils.getFilePath(context, "user_new.dat");
            File file = new File(userFilePath);
            if (file.exists()) file.delete();

            // When the last recorded version code is at or above this threshold, the server cache
            // files are left alone and only the steps above take effect.
            if (VersionUtils.getLastVersionCode(context) >= 2019062823) return;

            String serverCachedFilePath = StorageUtils.getFilePath(context, "server_valid_cached.ser");
            file = new File(serverCachedFilePath);
            if (file.exists()) file.delete();

            serverCachedFilePath = StorageUtils.getFilePath(context, "server_valid_cached_ipsec.ser");
            file = new File(serverCachedFilePath);
            if (file.exists()) file.delete();

            serverCachedFilePath = StorageUtils.getFilePath(context, "backup_servers.ser");
            file = new File(serverCachedFilePath);
            if (file.exists()) file.delete();
        } catch (Throwable e) {
            LogUtils.error("Migration", "migration exception", e);
        }
    }

    private static void migrateUserData(Context context) {
        try {
            String oldFilePath = StorageUtils.getFilePath(context, "user_new.dat");
            File file = new File(oldFilePath);
            if (!file.exists()) return;

            String content;
            SharedPreferences sharedPreferences = StorageUtils.getPreferences(context);
            // The flag defaults to true, so a record with no stored flag is read as encrypted with
            // the storage key.
            boolean encrypted = sharedPreferences.getBoolean("user_info_encryption", true);
            if (encrypted) {
                content = FileUtils.readEncryptedFile(context, oldFilePath, "UTF-8", StorageUtils.getEncryptionKey(context), null);
            } else {
                content = FileUtils.readFile(oldFilePath, "UTF-8");
            }

            // An empty file skips the import but still reaches cleanup.
            if (!TextUtils.isEmpty(content)) {
                JSONObject object = new JSONObject(content);
                UserInfo user = new UserInfo();
                // userID, userToken, activatedAt and expireTime are required. A missing one
                // throws, the catch below runs cleanup, and no user is saved. productId,
                // autoRenewing and requestTime fall back to empty, false and the current time.
                user.userId = object.getInt("userID");
                user.token = object.getString("userToken");
                user.activatedAt = object.getString("activatedAt");

                VipSubscriptionInfo info = new VipSubscriptionInfo();
                info.setExpireTime(object.getLong("expireTime"));
                info.setProductId(object.optString("productId"));
                info.setAutoRenewing(object.optBoolean("autoRenewing", false));
                info.setRequestTime(object.optLong("requestTime", System.currentTimeMillis()));

                user.setVipInfo(info);

                AccountManager.saveUser(context, user, false);

                // The credentials are read from storage here, before cleanup removes those keys,
                // and written to the separate "vpn_share_preference" file.
                String account = StorageUtils.readValue(context, "vpn_account");
                String pwd = StorageUtils.readValue(context, "vpn_password");

                SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
                preferences.edit()
                        .putString("vpn_account", account)
                        .putString("vpn_password", pwd)
                        .apply();
            }

            // Cleanup has to come after the reads above, since it deletes the encryption flag, the
            // credential keys and the file they depend on.
            cleanupLegacyFiles(context);
        } catch (Throwable e) {
            // Any failure still runs cleanup, so a record that fails to import is deleted and the
            // next call returns early at the file check.
            cleanupLegacyFiles(context);
        }
    }

    public static void migrateUser(Context context) {
        migrateUserData(context.getApplicationContext());
    }
}
