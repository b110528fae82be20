/*
 * Shows a feedback form and posts the user's answers. onCreate reads the user id, token and
 * email-required flag from the intent, builds the item list once with buildItems and hands it to
 * FeedbackAdapter. send reads the checked question rows from that shared list and the email from
 * the footer view, then checks them. It posts the form on TaskExecutor and shows the outcome back
 * on the UI thread, closing the screen only when isSent accepts the answer.
 */
package co.mellevel.lib.fb.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.mellevel.lib.fb.other.FeedbackItem;
import co.mellevel.lib.fb.other.FeedbackQuestion;
import co.mellevel.lib.feedback.FeedbackAdapter;
import co.mellevel.lib.feedback.util.AppInfoUtils;
import co.mellevel.lib.net.VpnApi;
import co.mellevel.lib.stat.executor.TaskExecutor;

import com.vpn.hub.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app feedback form: a header, the categories of the "feedback_questions" config and a footer
 * with the email field. Send posts the form to the API's feedback endpoint and closes the screen
 * once it is accepted.
 */
public class ACFeedbackActivity extends AppCompatActivity {
    /**
     * Config key whose value is a JSON array of question objects.
     */
    private static final String CONFIG_QUESTIONS = "feedback_questions";

    private RecyclerView recyclerView;
    /**
     * Shared with the adapter; send reads the checked state and details from these same objects.
     */
    private ArrayList<FeedbackItem<FeedbackQuestion>> items;
    /**
     * 0 when the intent carries no user_id.
     */
    private int userId;
    private String token;
    /**
     * When true, send refuses an empty email.
     */
    private boolean emailRequired;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ac_feedback);

        userId = getIntent().getIntExtra("user_id", 0);
        token = getIntent().getStringExtra("token");
        emailRequired = getIntent().getBooleanExtra("email_required", false);

        // The items are built before the adapter is made, so the adapter and send work on one
        // list.
        items = buildItems();
        Map<String, Object> settings = new HashMap<>();
        // The adapter gets the flag and the user id through this map.
        settings.put("email_required", emailRequired);
        settings.put("user_id", userId);

        recyclerView = findViewById(R.id.rv_feedback);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new FeedbackAdapter(this, items, settings));

        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /**
     * Header first, then one row per configured question ({"category", "detail_hint"}), then the
     * footer. Without the config the form has no questions.
     */
    private ArrayList<FeedbackItem<FeedbackQuestion>> buildItems() {
        ArrayList<FeedbackItem<FeedbackQuestion>> list = new ArrayList<>();
        // Item types are 0 for the header, 1 for a question and 2 for the footer; send relies on
        // the footer being last.
        list.add(new FeedbackItem<FeedbackQuestion>(0, null));
        String config = AppInfoUtils.getConfigString(this, CONFIG_QUESTIONS);
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONArray questions = new JSONArray(config);
                // A malformed entry stops the loop but keeps the rows added before it: a
                // three-entry array whose third entry is not an object gives header, two
                // questions, footer.
                for (int i = 0; i < questions.length(); i++) {
                    JSONObject q = questions.getJSONObject(i);
                    FeedbackQuestion question = new FeedbackQuestion(q.optString("category"), q.optString("detail_hint"));
                    list.add(new FeedbackItem<>(1, question));
                }
            } catch (JSONException ignored) {
            }
        }
        list.add(new FeedbackItem<FeedbackQuestion>(2, null));
        return list;
    }

    private void send() {
        AppInfoUtils.hideSoftInput(this);

        JSONArray selected = new JSONArray();
        try {
            for (FeedbackItem<FeedbackQuestion> item : items) {
                // Only question rows (type 1) that the user checked are sent.
                if (item.getItemType() == 1 && item.isChecked()) {
                    JSONObject q = new JSONObject();
                    q.put("category", item.getData().getCategory());
                    q.put("detail", item.getData().getDetail());
                    selected.put(q);
                }
            }
        } catch (JSONException ignored) {
        }
        // With nothing checked, a toast asks for a choice and nothing is posted.
        if (selected.length() == 0) {
            Toast.makeText(this, R.string.fb_select_one, Toast.LENGTH_SHORT).show();
            return;
        }

        // The email is read from the footer row, which holds the only copy of it.
        String email = "";
        // The footer is the last adapter position; if its holder is not currently laid out, none
        // is found and the email stays empty.
        RecyclerView.ViewHolder footer = recyclerView.findViewHolderForAdapterPosition(items.size() - 1);
        if (footer instanceof FeedbackAdapter.FooterViewHolder) {
            email = ((FeedbackAdapter.FooterViewHolder) footer).emailEdit.getText().toString().trim();
        }
        // With emailRequired set, an empty email stops here with a toast.
        if (emailRequired && TextUtils.isEmpty(email)) {
            Toast.makeText(this, R.string.fb_text_required, Toast.LENGTH_SHORT).show();
            return;
        }

        final JSONObject form = new JSONObject();
        try {
            form.put("user_id", userId);
            form.put("token", token);
            form.put("email", email);
            form.put("questions", selected);
            form.put("app_info", AppInfoUtils.getAppInfo(this, userId));
        } catch (JSONException ignored) {
        }

        // The network post runs off the UI thread; only its result goes back through
        // runOnUiThread.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final boolean sent = isSent(VpnApi.post(getApplicationContext(), "api/feedback", null, form.toString()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (sent) {
                            // The application context is used because finish follows right after.
                            Toast.makeText(getApplicationContext(), R.string.fb_send_success, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // On failure the screen stays open, so the form can be sent again.
                            Toast.makeText(getApplicationContext(), R.string.fb_send_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * True when the API answered {"code":0}.
     */
    private static boolean isSent(String answer) {
        try {
            // {"code":0} gives true; {"code":1} or an answer without code (read as -1) gives
            // false, and text that is not a JSON object gives false through the catch.
            return new JSONObject(answer).optInt("code", -1) == 0;
        } catch (JSONException e) {
            return false;
        }
    }
}
