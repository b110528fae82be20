/*
 * Feeds a RecyclerView of feedback questions, choosing a header, question or footer holder from
 * each item's type. Question rows keep the shared items list in step with the screen. Ticking a
 * row stores the checked flag and a state of 9 or 1 in its item, and typed detail text is written
 * back to the item's question as it changes. When bound, rows whose question already has state 9
 * are ticked, and if they have a hint they are opened once the row has been laid out. The footer
 * holds an email field and a contact link that opens an email app through a chooser.
 */
package co.mellevel.lib.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import co.mellevel.lib.feedback.LayoutIds;
import co.mellevel.lib.feedback.StringIds;
import co.mellevel.lib.feedback.ViewIds;
import co.mellevel.lib.feedback.util.AppInfoUtils;
import co.mellevel.lib.fb.other.ExpandLayout;
import co.mellevel.lib.fb.other.FeedbackItem;
import co.mellevel.lib.fb.other.FeedbackQuestion;
import co.mellevel.lib.stat.StatTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedbackAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list. The holders then read and
     * write items by adapter position, so the caller's list and the screen share one state.
     */
    private ArrayList<FeedbackItem<FeedbackQuestion>> items = new ArrayList<>();

    /**
     * When true, the footer's email field hint becomes the required-field text.
     */
    private boolean emailRequired;

    /**
     * Stays 0 unless settings holds an Integer under user_id. It is passed into the app info that
     * goes into the contact email body.
     */
    private int userId;

    /**
     * A null settings map leaves emailRequired false and userId 0. A non-null map must hold a
     * Boolean under email_required, since that value is cast and unboxed directly.
     */
    public FeedbackAdapter(Context context, ArrayList<FeedbackItem<FeedbackQuestion>> items, Map<String, Object> settings) {
        this.context = context;
        this.items = items;

        if (settings != null) {
            this.emailRequired = (boolean) settings.get("email_required");

            Object id = settings.get("user_id");
            if (id instanceof Integer) {
                this.userId = (int) id;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item type picks the holder in onCreateViewHolder: 0 gives a header, 1 a question,
        // and any other value a footer.
        return items.get(position).getItemType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer rows need no per-position binding.
        if (holder instanceof QuestionViewHolder) {
            FeedbackQuestion question = items.get(position).getData();
            QuestionViewHolder questionHolder = (QuestionViewHolder) holder;

            questionHolder.titleView.setText(question.getCategory());
            questionHolder.detailEdit.setHint(question.getDetailHint());
            // A recycled row may still be ticked, open and filled from another question, so it
            // starts unticked, shut and with this question's own detail.
            if (questionHolder.checkBox.isChecked()) {
                questionHolder.checkBox.setChecked(false);
                questionHolder.expandLayout.toggleExpand();
            }
            // Setting the text fires the holder's text watcher, which writes this same text back
            // into the question at the holder's position.
            questionHolder.detailEdit.setText(question.getDetail());

            // With no hint the detail area is hidden, so such a question acts as a plain tick box.
            if (TextUtils.isEmpty(question.getDetailHint())) {
                questionHolder.expandLayout.setVisibility(View.GONE);
            } else {
                questionHolder.expandLayout.setVisibility(View.VISIBLE);
            }

            // 选项已选中（状态 9）时，设置编辑框中的内容
            if (question.getState() == 9) {
                // 未配置选项的描述，直接自动选择此分类
                if (TextUtils.isEmpty(question.getDetailHint())) {
                    questionHolder.checkBox.setChecked(true);
                    items.get(position).setChecked(true);
                } else {
                    // A hinted row is ticked and opened only after the row has a width;
                    // bindWhenLaidOut keeps retrying until then.
                    bindWhenLaidOut(holder.itemView, questionHolder, question);
                }
            } else {
                // For a row not in state 9, saved detail is shown with the cursor moved to its
                // end.
                if (!TextUtils.isEmpty(question.getDetailHint()) && !TextUtils.isEmpty(question.getDetail())) {
                    questionHolder.detailEdit.setText(question.getDetail());
                    questionHolder.detailEdit.setSelection(questionHolder.detailEdit.getText().length());
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with attachToRoot false because RecyclerView attaches them itself.
        if (viewType == 0) {
            return new HeaderViewHolder(LayoutInflater.from(context).inflate(LayoutIds.item_header, parent, false));
        } else if (viewType == 1) {
            return new QuestionViewHolder(LayoutInflater.from(context).inflate(LayoutIds.item_question, parent, false));
        } else {
            return new FooterViewHolder(LayoutInflater.from(context).inflate(LayoutIds.item_footer, parent, false));
        }
    }

    /**
     * Holds the views of one question row. Its listeners are attached once per holder and look up
     * the current item by adapter position on each event, so they follow the row through
     * recycling.
     */
    private class QuestionViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView titleView;
        ExpandLayout expandLayout;
        EditText detailEdit;

        QuestionViewHolder(View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(ViewIds.cb_question);
            titleView = itemView.findViewById(ViewIds.tv_category);
            expandLayout = itemView.findViewById(ViewIds.layout_expand);
            detailEdit = itemView.findViewById(ViewIds.et_question_detail);
            detailEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Keeps the item's detail current on every edit, so the list holds what the
                    // user typed even after the row scrolls away.
                    items.get(getAdapterPosition()).getData().setDetail(s.toString());
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context is cast to Activity, so rows can only be clicked when the
                    // adapter was built with an Activity context.
                    AppInfoUtils.hideSoftInput((Activity) context);

                    checkBox.setChecked(!checkBox.isChecked());
                    // Ticking stores state 9 and unticking stores state 1. onBindViewHolder later
                    // reopens rows in state 9.
                    items.get(getAdapterPosition()).setChecked(checkBox.isChecked());

                    items.get(getAdapterPosition()).getData().setState(checkBox.isChecked() ? 9 : 1);

                    // Each tap flips the expand layout, so its open state follows the box for as
                    // long as both start in step.
                    expandLayout.toggleExpand();
                }
            });
        }
    }

    /**
     * Polls every 40 ms while the row's width is 0, and stops if the Activity is finishing. Once
     * laid out, it restores any saved detail with the cursor at its end, ticks the box, marks the
     * item checked and opens the expand layout.
     */
    private void bindWhenLaidOut(final View view, final QuestionViewHolder holder, final FeedbackQuestion question) {
        final int width = view.getWidth();
        if (width == 0) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (context instanceof Activity && ((Activity) context).isFinishing()) {
                        return;
                    }
                    bindWhenLaidOut(view, holder, question);
                }
            }, 40);
            return;
        }
        if (!TextUtils.isEmpty(question.getDetail())) {
            holder.detailEdit.setText(question.getDetail());
            holder.detailEdit.setSelection(holder.detailEdit.getText().length());
        }
        holder.checkBox.setChecked(true);
        items.get(holder.getAdapterPosition()).setChecked(true);
        holder.expandLayout.toggleExpand();
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * emailEdit is public, so the entered address can be read from outside the adapter.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView contactView;
        public EditText emailEdit;

        FooterViewHolder(View itemView) {
            super(itemView);

            emailEdit = itemView.findViewById(ViewIds.et_email);
            if (emailRequired) {
                emailEdit.setHint(context.getString(StringIds.fb_text_required));
            }

            contactView = itemView.findViewById(ViewIds.tv_contact_us);

            // Colors and underlines the contact item where it appears inside the contact text. If
            // the item text is not found, the plain text is shown and no click handler is set.
            ForegroundColorSpan linkColorSpan = new ForegroundColorSpan(Color.parseColor("#0099EE"));
            String content = context.getString(StringIds.fb_contact_us);
            SpannableString spanString = new SpannableString(content);
            String item = context.getString(StringIds.fb_contact_us_item);
            // Example: for content "Contact us here" and item "here", start is 11 and the spans
            // cover 11 to 15.
            int start = content.indexOf(item);
            if (start == -1) {
                contactView.setText(content);
            } else {
                // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the span's start joins the span
                // but text inserted at its end does not.
                spanString.setSpan(linkColorSpan, start, start + item.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spanString.setSpan(new UnderlineSpan(), start, start + item.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                contactView.setText(spanString);
                contactView.setOnClickListener(contactClickListener);
            }
        }

        /**
         * A field initializer runs before the constructor body, so this listener already exists
         * when the constructor attaches it.
         */
        View.OnClickListener contactClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == ViewIds.tv_contact_us) {
                    StatTracker.logEvent(context, "fb_contact_us");

                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    // The body is a format string filled with app info built for userId.
                    String emailBody = context.getString(StringIds.ac_fb_format_email_content, AppInfoUtils.getAppInfo(context, userId));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "HUB VPN  Feedback");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
                    // A mailto URI with ACTION_SENDTO limits matching apps to email clients. The
                    // address comes from the config key ac_fb_email.
                    emailIntent.setData(Uri.parse("mailto:" + AppInfoUtils.getConfigString(context, "ac_fb_email")));

                    // Checks that some activity can handle the intent first, because startActivity
                    // would otherwise throw ActivityNotFoundException.
                    if (canResolveIntent(context, emailIntent)) {
                        Intent intentChooser = Intent.createChooser(emailIntent, "Feedback by");
                        context.startActivity(intentChooser);
                    } else {
                        Toast.makeText(context, "No Available Email Client.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
    }

    /**
     * True when at least one activity matches with MATCH_DEFAULT_ONLY, the same matching that
     * startActivity uses.
     */
    private boolean canResolveIntent(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
