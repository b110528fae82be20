/*
 * Backs a list of installed apps with one switch per row, and keeps three things in step when a
 * switch is flipped: the AppInfo's bypass flag, the selected-package set the caller passed in, and
 * a private set of packages with a net change since the last reset. getView binds each row from
 * the item's isBypassed flag and stores the row position on the switch, so onCheckedChanged can
 * find the item again. clearChanges reports whether any net change is pending and starts tracking
 * over.
 */
package com.zentetro.vpnsecurity.privacy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zentetro.vpnsecurity.privacy.core.AppInfo;
import com.vpn.hub.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists installed apps with a switch each; a switch that is on means the app's isBypassed flag is
 * false and its package is absent from the selected set.
 */
public class AppListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
    private Context context;
    private List<AppInfo> apps;
    /**
     * Stored by reference, so every add and remove in onCheckedChanged changes the caller's own
     * set object.
     */
    private Set<String> selectedKeys;
    /**
     * Holds the packages toggled an odd number of times since the last clearChanges; it is empty
     * when every flip has been undone.
     */
    private Set<String> changedKeys = new HashSet<>();

    public AppListAdapter(Context context, List<AppInfo> apps, Set<String> selected) {
        this.context = context;
        this.apps = apps;
        this.selectedKeys = selected;
    }

    /**
     * Returns true and empties the pending set only when some package has a net change. For
     * example, one app switched off gives true, while one app switched off and back on gives
     * false.
     */
    public boolean clearChanges() {
        if (changedKeys.isEmpty()) {
            return false;
        }
        changedKeys.clear();
        return true;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public AppInfo getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppInfo app = getItem(position);
        AppViewHolder holder;
        View view;
        // A recycled row already carries its holder in the tag, so the child views are looked up
        // only when a row is first inflated.
        if (convertView == null) {
            holder = new AppViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.layout_app_list_item, parent, false);
            holder.iconView = view.findViewById(R.id.imageViewApp);
            holder.nameView = view.findViewById(R.id.textViewApp);
            holder.toggleView = view.findViewById(R.id.switchCompatApp);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (AppViewHolder) view.getTag();
        }
        holder.iconView.setImageDrawable(app.getIcon());
        holder.nameView.setText(app.getLabel());
        // The listener is detached before setChecked so that binding a recycled row does not fire
        // onCheckedChanged and record a change for an app the user never touched.
        holder.toggleView.setOnCheckedChangeListener(null);
        holder.toggleView.setChecked(!app.isBypassed());
        // onCheckedChanged reads this position back. It is set again on every bind because
        // recycled switches move between positions.
        holder.toggleView.setTag(position);
        holder.toggleView.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object tag = buttonView.getTag();
        // Only switches that getView tagged with an Integer position are handled.
        if (tag instanceof Integer) {
            int position = (Integer) tag;
            AppInfo item = getItem(position);
            String packageName = item.getPackageName();
            // Turning a switch off marks the app as bypassed and adds it to the selected set;
            // turning it on does the reverse.
            item.setBypassed(!isChecked);
            if (!isChecked) {
                selectedKeys.add(packageName);
            } else {
                selectedKeys.remove(packageName);
            }
            // toggling twice cancels the pending change
            if (changedKeys.contains(packageName)) {
                changedKeys.remove(packageName);
            } else {
                changedKeys.add(packageName);
            }
        }
    }

    private static class AppViewHolder {
        ImageView iconView;
        TextView nameView;
        SwitchCompat toggleView;
    }
}
