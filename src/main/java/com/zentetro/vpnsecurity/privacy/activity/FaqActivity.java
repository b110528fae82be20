/*
 * Shows the FAQ as an expandable list with an app-icon footer. The content is chosen in order: the
 * remote "faq" config matched to the locale, then a static cache, then a background FaqLoader. The
 * loader reads a language-specific asset, caches it and posts showFaq to the UI thread. showFaq
 * pads the list according to text direction and builds FaqAdapter for the "type" extra.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityTask;
import co.mellevel.lib.stat.executor.TaskExecutor;

import com.zentetro.vpnsecurity.privacy.adapter.FaqAdapter;
import com.zentetro.vpnsecurity.privacy.util.AppHelper;
import com.vpn.hub.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

import co.mellevel.lib.stat.config.RemoteConfigStore;

public class FaqActivity extends BaseActivity {

    /**
     * Static, so it survives between instances; it is filled only by FaqLoader, and a remote
     * config is still preferred over it on each open.
     */
    private static JSONObject cachedFaq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        JSONObject faq = loadFaq();
        if (faq != null) {
            showFaq(faq);
        } else if (cachedFaq != null) {
            showFaq(cachedFaq);
        } else {
            TaskExecutor.getInstance().execute(new FaqLoader(this));
        }

    }

    private JSONObject loadFaq() {
        try {

            JSONObject faq = RemoteConfigStore.getConfig("faq");
            if (faq == null) return null;

            // For locale "pt_BR", for example, this tries the "pt_BR" key, then "pt", then
            // "default".
            String locale = Locale.getDefault().toString();
            String language = locale.split("_")[0];
            if (faq.has(locale)) {
                return faq.getJSONObject(locale);
            } else if (faq.has(language)) {
                return faq.getJSONObject(language);
            } else {
                return faq.getJSONObject("default");
            }

        } catch (Exception e) {
            // A missing "default" key or any other JSON error lands here, and onCreate then falls
            // back to the cache or the loader.
            return null;
        }
    }

    private View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_app_icon) {
                AppHelper.handleAppIconClick(FaqActivity.this);
            }
        }
    };

    private void showFaq(JSONObject faq) {
        View footerView = getLayoutInflater().inflate(R.layout.layout_other_faq, null);
        ImageView ivIcon = footerView.findViewById(R.id.iv_app_icon);
        ivIcon.setOnClickListener(iconClickListener);

        String type = getIntent().getStringExtra("type");
        // An absent extra selects the "general" section.
        if (type == null) type = "general";

        ExpandableListView faqListView = findViewById(R.id.faq_listview);

        boolean isRtl = getResources().getBoolean(R.bool.is_right_to_left);
        float scale = getResources().getDisplayMetrics().density;
        // 16 dp in pixels, so density 2.75 gives 44 px.
        int padding = (int) (scale * 16);
        // In right-to-left layouts the list is padded on the right and the footer on the left;
        // otherwise the sides are mirrored.
        if (isRtl) {
            faqListView.setPadding(0, 0, padding, 0);
            footerView.setPadding(padding, 0, 0, 0);
        } else {
            faqListView.setPadding(padding, 0, 0, 0);
            footerView.setPadding(0, 0, padding, 0);
        }

        // ListView on platform versions before API 19 requires footers to be added before
        // setAdapter.
        faqListView.addFooterView(footerView);
        faqListView.setAdapter(new FaqAdapter(this, type, faq));
    }

    private static class FaqLoader implements Runnable, PriorityTask {

        private Priority priority = Priority.IMMEDIATE;
        private WeakReference<FaqActivity> activityRef;

        FaqLoader(FaqActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public int getPriority() {
            return priority.ordinal();
        }

        @Override
        public void run() {

            if (activityRef.get() != null) {
                try {
                    // Only the "ru", "in" and "ar" language codes have their own asset; every
                    // other language reads the default file.
                    if ("ru".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                        cachedFaq = new JSONObject(AppHelper.readAssetFile(activityRef.get(), "configs/faq_ru.json"));
                    } else if ("in".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                        cachedFaq = new JSONObject(AppHelper.readAssetFile(activityRef.get(), "configs/faq_in.json"));
                    } else if ("ar".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                        cachedFaq = new JSONObject(AppHelper.readAssetFile(activityRef.get(), "configs/faq_ar.json"));
                    } else {
                        cachedFaq = new JSONObject(AppHelper.readAssetFile(activityRef.get(), "configs/faq_default.json"));
                    }
                } catch (Throwable e) {
                    // A missing asset or bad JSON leaves the cache empty, so nothing is posted and
                    // the list stays blank.
                    cachedFaq = null;
                }
            }

            // Posts only when content was loaded and the activity still exists at this point.
            if (cachedFaq != null && activityRef.get() != null) {
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity is fetched again on the UI thread; it may be gone by then.
                        FaqActivity faqActivity = activityRef.get();
                        if (faqActivity != null) {
                            faqActivity.showFaq(cachedFaq);
                        }
                    }
                });
            }
        }
    }

}
