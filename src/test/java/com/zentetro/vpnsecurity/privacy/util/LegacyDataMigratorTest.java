/*
 * Tests LegacyDataMigrator, which moves an old install's user file and VPN credentials into the
 * current stores and removes the legacy copies. seed writes the legacy state: preferences with the
 * encryption flag off, account, password and last version code, a one-byte server cache file, and
 * the user file when one is given. The first test lets a normal start of VpnMainActivity run the
 * migration; the second calls migrateUser directly to cover the version gate, a missing user file
 * and an unreadable user. The current user is cleared after each test, and the local API runs for
 * the class.
 */
package com.zentetro.vpnsecurity.privacy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.common.StorageUtils;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.ServerListTask;

import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;
import com.zentetro.vpnsecurity.privacy.application.AppContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import vpnapi.VpnApiServer;

/** An old version's user and VPN account moved to the new stores, and the migration's branches. */
@RunWith(RobolectricTestRunner.class)
public class LegacyDataMigratorTest {
    /**
     * Expiry one day from class load, so the migrated subscription still counts as VIP while the
     * tests run.
     */
    private static final long EXPIRE = System.currentTimeMillis() + 86400000L;
    /**
     * The old record uses legacy field names (userID, userToken, expireTime), and the assertions
     * expect these as the new user's id, token and VIP expiry.
     */
    private static final String OLD_USER = "{\"userID\":77,\"userToken\":\"old-token\",\"activatedAt\":\"2019-05-01\","
            + "\"expireTime\":" + EXPIRE + ",\"productId\":\"sub_1_month\",\"autoRenewing\":true}";

    @Before
    public void api() {
        TestSupport.startApi();
    }

    @After
    public void forgetUser() {
        AccountManager.currentUser = null;
    }

    @AfterClass
    public static void stopApi() {
        VpnApiServer.stop();
    }

    @Test
    public void appStartCarriesOldUserAndAccountOver() throws Exception {
        Context app = TestSupport.app();
        // Version code 2019010100 is below the gate, so the migration removes the server cache as
        // well.
        seed(app, OLD_USER, 2019010100);

        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        // The start also fetches the servers, which authorizes a user when none is known yet.
        TestSupport.idleUntil(() -> !((AppContext) main.getApplication()).isInitializing() && !ServerListTask.isRunning());

        UserInfo user = AccountManager.loadUser(app);
        assertEquals(77, user.userId);
        assertEquals("old-token", user.token);
        assertEquals(EXPIRE, user.getVipInfo().getExpireTime());
        assertTrue(AccountManager.isVip());
        // The credentials end up in the "vpn_share_preference" store.
        SharedPreferences vpn = app.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        assertEquals("acc", vpn.getString("vpn_account", null));
        assertEquals("pwd", vpn.getString("vpn_password", null));
        // The legacy copies are gone.
        assertNull(StorageUtils.readValue(app, "vpn_account"));
        assertFalse(file(app, "user_new.dat").exists());
        assertFalse(file(app, "server_valid_cached.ser").exists());
    }

    @Test
    public void versionGateMissingFileAndUnreadableUser() throws Exception {
        Context app = TestSupport.app();
        // An install last run at 2019062823 or later keeps its server caches.
        seed(app, OLD_USER, 2019062823);
        LegacyDataMigrator.migrateUser(app);
        assertFalse(file(app, "user_new.dat").exists());
        assertTrue(file(app, "server_valid_cached.ser").exists());

        // Without the old user file nothing is moved or removed.
        app.getSharedPreferences("account.prefs", Context.MODE_PRIVATE).edit().clear().commit();
        seed(app, null, 2019010100);
        LegacyDataMigrator.migrateUser(app);
        assertNull(AccountManager.loadUser(app));
        // With no user file, even the legacy VPN account is left in place.
        assertEquals("acc", StorageUtils.readValue(app, "vpn_account"));

        // Encrypted (the flag's default) decodes to nothing; a record without userID fails to parse.
        // Either way the user is dropped and the legacy data cleaned.
        for (String user : new String[]{OLD_USER, "{\"userToken\":\"t\"}"}) {
            seed(app, user, 2019010100);
            // Identity comparison holds because the loop element is the same OLD_USER constant.
            if (user == OLD_USER) {
                // Removing the flag makes the migrator fall back to its default of encrypted, so
                // the plain JSON decodes to nothing.
                StorageUtils.getPreferences(app).edit().remove("user_info_encryption").commit();
            }
            LegacyDataMigrator.migrateUser(app);
            assertNull(AccountManager.loadUser(app));
            assertNull(StorageUtils.readValue(app, "vpn_account"));
            assertFalse(file(app, "user_new.dat").exists());
            assertFalse(file(app, "server_valid_cached.ser").exists());
        }
    }

    private static void seed(Context context, String user, int lastVersionCode) throws Exception {
        // commit writes synchronously, so the values are stored before migrateUser reads them.
        StorageUtils.getPreferences(context).edit().putBoolean("user_info_encryption", false)
                .putString("vpn_account", "acc").putString("vpn_password", "pwd")
                .putInt("last_version_code", lastVersionCode).commit();
        // One byte is enough, since the tests only check whether the cache file exists.
        Files.write(file(context, "server_valid_cached.ser").toPath(), new byte[1]);
        if (user != null) {
            Files.write(file(context, "user_new.dat").toPath(), user.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static File file(Context context, String name) {
        // Resolves the name through StorageUtils.getFilePath, the same path lookup the migrator's
        // files go through.
        return new File(StorageUtils.getFilePath(context, name));
    }
}
