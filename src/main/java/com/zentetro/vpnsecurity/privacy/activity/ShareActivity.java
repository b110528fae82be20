/*
 * Offers three ways to share the app: a share intent sent straight to the WhatsApp package, the
 * installed APK file sent to the Bluetooth package, and a system chooser for the same share
 * intent. All three buttons use one click listener that sets shareClicked before dispatching by
 * view id. onStop turns a pending click into returnedFromShare, and onStart clears that flag when
 * the activity comes back to the front. The APK leaves the app as a FileProvider content Uri with
 * a read grant rather than as a file path.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.FileProvider;

import com.zentetro.vpnsecurity.privacy.util.AppHelper;
import com.zentetro.vpnsecurity.privacy.util.ToastUtils;
import com.vpn.hub.R;

import java.io.File;

public class ShareActivity extends BaseActivity {
    /**
     * Set by any share button and moved into returnedFromShare by the next onStop.
     */
    private boolean shareClicked;
    private boolean returnedFromShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // When the package is missing the button is hidden and gets no listener, so that branch of
        // the click switch is only reached when it is installed.
        boolean whatsAppInstalled = AppHelper.isPackageInstalled(this, "com.whatsapp");
        if (!whatsAppInstalled) {
            findViewById(R.id.tv_whatsapp_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_whatsapp_share).setOnClickListener(shareClickListener);
        }
        findViewById(R.id.tv_bluetooth_share).setOnClickListener(shareClickListener);
        findViewById(R.id.tv_more_share).setOnClickListener(shareClickListener);

    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shareClicked = true;
            switch (v.getId()) {
                case R.id.tv_whatsapp_share:
                    shareViaWhatsapp();
                    break;
                case R.id.tv_bluetooth_share:
                    shareViaBluetooth();
                    break;
                case R.id.tv_more_share:
                    shareApp();
                    break;
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if (returnedFromShare) {
            returnedFromShare = false;

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a stop that follows a share click marks the return; plain backgrounding leaves both
        // flags false.
        if(shareClicked){
            shareClicked = false;
            returnedFromShare = true;
        }
    }

    /**
     * Returns a content Uri, served by the app's FileProvider, for this app's installed APK, or null
     * when it cannot be found or any error occurs.
     */
    private Uri getApkUri() {
        try {
            // sourceDir is the path of the installed base APK; the authority is the package name
            // plus ".fileprovider", and if no matching provider is declared getUriForFile throws,
            // which ends in the null return.
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), 0);
            File apkFile = new File(app.sourceDir);
            if (apkFile.exists()) {
                return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private void shareApp() {
        Intent intent = AppHelper.createShareIntent(this);
        // Wraps the share intent in a chooser titled with the settings_share string, so the user
        // picks the target.
        startActivity(Intent.createChooser(intent, getString(R.string.settings_share)));
    }

    private void shareViaBluetooth() {
        // Any failure, including no matching activity in that package, is only printed, so the tap
        // does nothing visible.
        try {
            shareToPackage("com.android.bluetooth");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void shareViaWhatsapp() {

        Intent whatsappIntent = AppHelper.createShareIntent(this);
        whatsappIntent.setPackage("com.whatsapp");
        // Only ActivityNotFoundException is caught and turned into a toast; other exceptions
        // propagate.
        try {
            startActivity(whatsappIntent);
        } catch (ActivityNotFoundException ex) {
            ToastUtils.showToastTextSafe(this, "Failed to launch WhatsApp, Sorry.");
        }
    }

    private void shareToPackage(String targetPackage) {
        Uri uri = getApkUri();
        // Without an APK Uri nothing is sent and the user gets no feedback.
        if (uri == null) {
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving package open the content Uri, and setPackage limits
        // delivery to that one package.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setPackage(targetPackage);
        startActivity(shareIntent);
    }
}
