/*
 * Walks the share screen opened from the drawer through its three routes: the general chooser, the
 * Bluetooth send of the installed APK, and the messaging app whose row is shown only once its
 * package is installed. Each route is read from the activity the screen starts. The text routes
 * must end with the store URL built from the package name.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;

import com.vpn.hub.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import vpnapi.VpnApiServer;

/** Sharing the app from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    @Before
    public void api() {
        TestSupport.startApi();
    }

    @AfterClass
    public static void stopApi() {
        VpnApiServer.stop();
    }

    @Test
    public void whatsAppBluetoothAndChooserCarryTheStoreLink() throws Exception {
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        main.findViewById(R.id.drawerShare).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Expected tail of each shared text, built from this app's package name.
        String storeUrl = "https://play.google.com/store/apps/details?id=" + main.getPackageName();

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // The messaging row is hidden while its package is missing from the package manager.
        assertEquals(View.GONE, share.findViewById(R.id.tv_whatsapp_share).getVisibility());
        share.findViewById(R.id.tv_more_share).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as an extra; the text checks run on that inner
        // intent.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(storeUrl));

        // Bluetooth sends the installed APK.
        share.findViewById(R.id.tv_bluetooth_share).performClick();
        sent = shadowOf(share).getNextStartedActivity();
        assertEquals("com.android.bluetooth", sent.getPackage());
        Uri apk = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", apk.getScheme());
        // The read grant is what lets the receiving app open the content URI.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the URI through the app's own resolver shows the provider serves a file of the
        // same byte length as the APK at sourceDir.
        try (Cursor served = share.getContentResolver().query(apk, null, null, null, null)) {
            served.moveToFirst();
            assertEquals(new File(share.getApplicationInfo().sourceDir).length(),
                    served.getLong(served.getColumnIndex(OpenableColumns.SIZE)));
        }

        // WhatsApp, once installed, gets the share text itself.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(share.getPackageManager()).installPackage(whatsApp);
        // A new screen is built so it sees the package installed just above.
        share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        share.findViewById(R.id.tv_whatsapp_share).performClick();
        sent = shadowOf(share).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(storeUrl));
    }
}
