/*
 * Drives the About screen, reached from Settings, through three checks in one test: the version
 * text, the update check against a version code in the remote config, and the privacy-policy
 * screen. Each check clicks a view and then takes the activity the screen started from
 * Robolectric's shadow, so each assertion uses up that started intent before the next click.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import co.mellevel.lib.stat.config.RemoteConfigStore;

import com.vpn.hub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/** Settings' About row, the update check and the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void versionUpdateCheckAndPolicy() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.textview_about_us).performClick();
        // The About screen is built from the intent Settings actually started, so a click that
        // opened nothing or the wrong screen fails here.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        PackageInfo info = about.getPackageManager().getPackageInfo(about.getPackageName(), 0);
        assertEquals("V " + info.versionName, ((TextView) about.findViewById(R.id.textViewCurrentVersion)).getText().toString());

        // No newer version: "checking", then "no update" four seconds later, and no store page.
        RemoteConfigStore.init(about, Collections.singletonMap("upgrade_config", "{\"version_code\":" + info.versionCode + "}"));
        about.findViewById(R.id.textViewVersion).performClick();
        assertEquals(about.getString(R.string.settings_version_checking), ShadowToast.getTextOfLatestToast());
        // Four seconds of looper time release the delayed second toast; without this the latest
        // toast would still be the checking text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(about.getString(R.string.settings_version_no_update), ShadowToast.getTextOfLatestToast());
        // A null here shows that an equal version code opens no page.
        assertNull(shadowOf(about).getNextStartedActivity());

        // A config code one above the installed one, for example 12 against 11, counts as newer,
        // so the same click now opens the store page instead of toasting.
        RemoteConfigStore.init(about, Collections.singletonMap("upgrade_config", "{\"version_code\":" + (info.versionCode + 1) + "}"));
        about.findViewById(R.id.textViewVersion).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + about.getPackageName(), store.getDataString());

        about.findViewById(R.id.textViewPrivacyPolicy).performClick();
        Intent policy = shadowOf(about).getNextStartedActivity();
        // The policy screen is built from the intent About started and must show the policy text
        // from resources.
        PrivacyPolicyActivity policyScreen = Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup().get();
        assertEquals(about.getString(R.string.main_privacy_policy_text),
                ((TextView) policyScreen.findViewById(R.id.privacyPolicyTextView)).getText().toString());
    }
}
