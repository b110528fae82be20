/*
 * Tests the feedback screen against the local API replacement, which starts before each test and
 * stops after the class. Both tests build VpnMainActivity and wait until a user has loaded and the
 * application has finished initializing, and only then open ACFeedbackActivity. The list holds one
 * item, then one row per question from the "feedback_questions" config, then a footer. Three
 * questions give five items, with the questions at positions 1 to 3 and the footer at 4. The tests
 * cover tapping to expand, the required e-mail, the contact link, a successful send, and a
 * recycled row being bound to its new question.
 */
package co.mellevel.lib.fb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.model.VipSubscriptionInfo;
import co.mellevel.lib.stat.config.RemoteConfigStore;

import com.vpn.hub.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;
import com.zentetro.vpnsecurity.privacy.application.AppContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import vpnapi.VpnApiServer;

/** The in-app feedback screen a VIP user gets from the drawer when no mail app is there. */
@RunWith(RobolectricTestRunner.class)
public class ACFeedbackActivityTest {
    @Before
    public void api() {
        TestSupport.startApi();
    }

    @After
    public void forgetVip() {
        // currentUser is static, so the VIP set below would otherwise reach later tests.
        AccountManager.currentUser = null;
    }

    @AfterClass
    public static void stopApi() {
        VpnApiServer.stop();
    }

    @Test
    public void questionsExpandRequiredEmailSendAndContact() throws Exception {
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        // The user must exist before VIP info can be attached to it.
        TestSupport.idleUntil(() -> AccountManager.currentUser != null && !((AppContext) main.getApplication()).isInitializing());
        VipSubscriptionInfo vip = new VipSubscriptionInfo();
        vip.setExpireTime(System.currentTimeMillis() + 86400000L);
        // Makes the current user VIP just before the drawer click, so the drawer opens the in-app
        // screen with the e-mail required.
        AccountManager.currentUser.setVipInfo(vip);
        main.findViewById(R.id.drawerFeedback).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("email_required", false));

        // Built from the drawer's own intent so that email_required takes effect.
        ACFeedbackActivity screen = Robolectric.buildActivity(ACFeedbackActivity.class, intent).setup().get();
        JSONArray questions = new JSONArray(RemoteConfigStore.getString("feedback_questions"));
        RecyclerView list = screen.findViewById(R.id.rv_feedback);
        shadowOf(Looper.getMainLooper()).idle();
        // The two extra items are the one before the questions and the footer.
        assertEquals(questions.length() + 2, list.getAdapter().getItemCount());
        JSONObject first = questions.getJSONObject(0);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(first.getString("category"), ((TextView) row.findViewById(R.id.tv_category)).getText().toString());

        // A tap ticks the question and opens its detail field with the configured hint.
        View expand = row.findViewById(R.id.layout_expand);
        // A collapsed detail area has zero height until its row is tapped.
        assertEquals(0, expand.getHeight());
        row.performClick();
        // Half a second lets the expand animation finish, so the height below is final.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(((CheckBox) row.findViewById(R.id.cb_question)).isChecked());
        assertTrue(expand.getHeight() > 0);
        EditText detail = row.findViewById(R.id.et_question_detail);
        assertEquals(first.getString("detail_hint"), detail.getHint().toString());
        detail.setText("US server fails");

        // The e-mail is required: nothing is sent without it.
        screen.findViewById(R.id.btn_send).performClick();
        // The toast shows and the screen stays open, which shows no send happened.
        assertEquals(screen.getString(R.string.fb_text_required), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // The footer has to be scrolled into view before it has a bound view holder.
        list.scrollToPosition(questions.length() + 1);
        shadowOf(Looper.getMainLooper()).idle();
        View footer = list.findViewHolderForAdapterPosition(questions.length() + 1).itemView;

        // The contact link writes a mail to the configured address.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@example.com")), new ResolveInfo());
        // The resolve info above lets the mailto intent resolve. The started activity then carries
        // the mail intent inside EXTRA_INTENT.
        footer.findViewById(R.id.tv_contact_us).performClick();
        Intent email = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + RemoteConfigStore.getString("ac_fb_email"), email.getDataString());

        ((EditText) footer.findViewById(R.id.et_email)).setText("me@example.com");
        screen.findViewById(R.id.btn_send).performClick();
        // Sending goes to the API replacement asynchronously, so the test waits until the screen
        // finishes.
        TestSupport.idleUntil(screen::isFinishing);
        assertEquals(screen.getString(R.string.fb_send_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecycledRowShowsItsOwnQuestion() {
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        TestSupport.idleUntil(() -> AccountManager.currentUser != null && !((AppContext) main.getApplication()).isInitializing());
        // No intent is given here, so the e-mail requirement from the drawer does not apply.
        ACFeedbackActivity screen = Robolectric.buildActivity(ACFeedbackActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_feedback);
        // Only about one row fits, so a row that scrolls away is handed to the next question.
        list.setItemViewCacheSize(0);
        // A 60-pixel-tall list holds only about one row.
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60));
        list.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        row.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ((EditText) row.findViewById(R.id.et_question_detail)).setText("US server fails");

        // Scrolls 40 pixels at a time, at most 20 times, until the row's view holder is bound to a
        // position past the ticked question.
        for (int i = 0; i < 20 && list.getChildViewHolder(row).getAdapterPosition() <= 1; i++) {
            list.scrollBy(0, 40);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(list.getChildViewHolder(row).getAdapterPosition() > 1);
        // The reused view shows its new question's state: unticked, collapsed and empty. It keeps
        // nothing from the question it showed before.
        assertFalse(((CheckBox) row.findViewById(R.id.cb_question)).isChecked());
        View expand = row.findViewById(R.id.layout_expand);
        // The area counts as closed if it is either hidden or zero height.
        assertFalse(expand.isShown() && expand.getHeight() > 0);
        assertEquals("", ((EditText) row.findViewById(R.id.et_question_detail)).getText().toString());

        // Back at the ticked question, its own row shows it ticked, open and with its text.
        list.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View again = list.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(((CheckBox) again.findViewById(R.id.cb_question)).isChecked());
        assertTrue(again.findViewById(R.id.layout_expand).getHeight() > 0);
        assertEquals("US server fails", ((EditText) again.findViewById(R.id.et_question_detail)).getText().toString());
    }
}
