/*
 * Shows question-and-answer pairs from a JSON config as an expandable list. The constructor picks
 * the array stored under the given language key. Each element of that array becomes one group
 * showing its "Q" string, and each group has exactly one child showing its "A" string. When the
 * config is null or has no entry for the language, the array stays null and the list reports zero
 * groups and zero children.
 */
package com.zentetro.vpnsecurity.privacy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.vpn.hub.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqAdapter extends BaseExpandableListAdapter {
    private JSONArray faqArray;
    private LayoutInflater inflater;

    public FaqAdapter(Context context, String language, JSONObject faqConfig) {
        inflater = LayoutInflater.from(context);
        // optJSONArray also yields null when the value under the key is not an array, and the null
        // checks in the other methods cover that case too.
        if (faqConfig != null && faqConfig.has(language)) {
            faqArray = faqConfig.optJSONArray(language);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // An out-of-range group gives an empty string instead of throwing. childPosition is
        // ignored because each group has only one child.
        if (faqArray != null && groupPosition < faqArray.length()) {
            JSONObject faq = faqArray.optJSONObject(groupPosition);
            // optString returns an empty string when the entry has no "A" key.
            return faq.optString("A");
        }
        return "";
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The group position also serves as the child id, since each group has a single child.
        return groupPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String answer = getChild(groupPosition, childPosition).toString();
        ChildViewHolder holder;
        if (convertView == null) {
            holder = new ChildViewHolder();
            convertView = inflater.inflate(R.layout.layout_faq_answer_item, null);
            holder.answerText = convertView.findViewById(R.id.faq_answer_textview);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        holder.answerText.setText(answer);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (faqArray == null) {
            return 0;
        }
        // Every question has exactly one answer row, whatever groupPosition is.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (faqArray != null && groupPosition < faqArray.length()) {
            JSONObject faq = faqArray.optJSONObject(groupPosition);
            return faq.optString("Q");
        }
        return "";
    }

    @Override
    public int getGroupCount() {
        if (faqArray == null) {
            return 0;
        }
        return faqArray.length();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String questionText = getGroup(groupPosition).toString();
        GroupViewHolder holder;
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = inflater.inflate(R.layout.layout_faq_question_item, null);
            holder.questionText = convertView.findViewById(R.id.faq_question_textview);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        holder.questionText.setText(questionText);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answer rows are never selectable.
        return false;
    }

    private static class GroupViewHolder {
        private TextView questionText;
    }

    private static class ChildViewHolder {
        private TextView answerText;
    }
}
