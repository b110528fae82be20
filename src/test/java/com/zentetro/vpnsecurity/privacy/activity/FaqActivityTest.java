/*
 * Opens the FAQ screen from the main screen's drawer and checks where its questions come from: the
 * bundled asset when the remote config has no "faq" key, and the config's entry for the current
 * language when it has one. The expected group count and texts are read from the asset JSON
 * itself, so the test follows the asset's content. The list adapter arrives after setup, hence the
 * waits before any group is read.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import co.mellevel.lib.stat.config.RemoteConfigStore;

import com.vpn.hub.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.application.AppContext;
import com.zentetro.vpnsecurity.privacy.util.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import vpnapi.VpnApiServer;

/** The FAQ from the drawer, from the asset or from the remote config "faq". */
@RunWith(RobolectricTestRunner.class)
public class FaqActivityTest {
    @Before
    public void api() {
        // Each test gets a fresh API run and no earlier user.
        TestSupport.startApi();
    }

    @AfterClass
    public static void stopApi() {
        // Stops the API once, after the last test of the class.
        VpnApiServer.stop();
    }

    @Test
    public void questionsFromAssetOrConfigAndAnswersExpand() throws Exception {
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        // The app's init task sets the config defaults; wait for it before putting our own.
        TestSupport.idleUntil(() -> !((AppContext) main.getApplication()).isInitializing());
        main.findViewById(R.id.drawerFaq).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();

        // No "faq" in the config: the questions of the default asset (English locale), type "general".
        JSONArray asset = new JSONObject(AppHelper.readAssetFile(main, "configs/faq_default.json")).getJSONArray("general");
        // The FAQ screen is built from the intent the drawer started.
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, intent).setup().get();
        ExpandableListView list = faq.findViewById(R.id.faq_listview);
        TestSupport.idleUntil(() -> list.getExpandableListAdapter() != null);
        // One group per asset entry: a five-entry "general" array must give five groups.
        assertEquals(asset.length(), list.getExpandableListAdapter().getGroupCount());
        assertEquals(asset.getJSONObject(0).getString("Q"), groupText(list, 0));
        // Clicking the first group's view expands it; its answer row then takes list position 1.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Waits for the layout pass that adds the child row under the expanded group.
        TestSupport.idleUntil(() -> list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.faq_answer_textview) != null);
        assertTrue(list.isGroupExpanded(0));
        assertEquals(asset.getJSONObject(0).getString("A"),
                ((TextView) list.getChildAt(1).findViewById(R.id.faq_answer_textview)).getText().toString());

        // The remote config wins, with the language's entry ("en") before "default".
        RemoteConfigStore.init(faq, Collections.singletonMap("faq",
                "{\"en\":{\"general\":[{\"Q\":\"Q en\",\"A\":\"A en\"}]},\"default\":{\"general\":[{\"Q\":\"Q d\",\"A\":\"A d\"}]}}"));
        // A fresh screen reads the new config; with both "en" and "default" present, the English
        // locale selects "Q en".
        FaqActivity remote = Robolectric.buildActivity(FaqActivity.class, intent).setup().get();
        assertEquals("Q en", groupText(remote.findViewById(R.id.faq_listview), 0));
    }

    private static String groupText(ExpandableListView list, int group) {
        // Asks the adapter for a new group view instead of reading a laid-out child, so the text
        // does not depend on what the list has drawn.
        View view = list.getExpandableListAdapter().getGroupView(group, false, null, list);
        return ((TextView) view.findViewById(R.id.faq_question_textview)).getText().toString();
    }
}
