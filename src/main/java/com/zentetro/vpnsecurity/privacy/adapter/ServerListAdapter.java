/*
 * Builds the server picker for one ServerType and one protocol. loadServers asks VpnAgent for
 * group tokens that match the type and fills each group with that type's servers for the chosen
 * protocol. It keeps the first server of each sorted group, or builds a placeholder when a group
 * is empty. filter then drops rows with no positive delay and orders the rest, and a synthetic
 * "fastest server" row is put first. bindView draws the synthetic row (type 2) and real rows
 * differently. It marks the selected row using the agent's current server, its auto-select flag
 * and its server type. The list and the connected server are snapshots taken in the constructor
 * and refreshed only by refresh.
 */
package com.zentetro.vpnsecurity.privacy.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;

import com.zentetro.vpnsecurity.privacy.util.AppHelper;
import com.vpn.hub.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListAdapter extends BaseAdapter {
    private List<VpnServer> servers;
    /**
     * Indexed by VpnServer.getSignal(). Index 0 is the full-signal icon and 1 to 4 are the
     * numbered ones, so a signal value outside 0 to 4 would throw in bindView.
     */
    private Drawable[] signalIcons;
    private LayoutInflater inflater;
    private Context context;
    /**
     * A nonzero value picks the "ov" protocol and zero picks "ipsec". The same choice drives
     * server loading, the fastest row's protocol and its selection check.
     */
    private int useOpenVpn;
    private ServerType serverType;

    /**
     * Snapshot of the agent's current server. bindView compares real rows against it to decide
     * which row is checked.
     */
    private VpnServer connectedServer;

    private static class ServerViewHolder {
        TextView nameText;
        TextView areaText;
        ImageView signalView;
        ImageView flagView;
        TextView typeText;
        View background;
        View check;
    }

    public ServerListAdapter(Context context, ServerType type, int useOpenVpn) {
        this.context = context;
        this.useOpenVpn = useOpenVpn;
        inflater = LayoutInflater.from(context);
        serverType = type;
        signalIcons = new Drawable[5];
        signalIcons[0] = context.getResources().getDrawable(R.drawable.server_signal_full);
        signalIcons[1] = context.getResources().getDrawable(R.drawable.server_signal_1);
        signalIcons[2] = context.getResources().getDrawable(R.drawable.server_signal_2);
        signalIcons[3] = context.getResources().getDrawable(R.drawable.server_signal_3);
        signalIcons[4] = context.getResources().getDrawable(R.drawable.server_signal_4);

        // loadServers reads serverType and useOpenVpn, so it must run after both are assigned.
        servers = loadServers();

        // Captured here and again on each refresh().
        connectedServer = VpnAgent.getInstance(context).getCurrentServer();
    }

    private List<VpnServer> loadServers() {
        // stays true while no group holds a real server
        boolean allEmpty = true;
        List<VpnServer> serverList = new ArrayList<>();
        Map<String, List<VpnServer>> map = new HashMap<>();
        // Seeds one empty group per matching token. For CUSTOM, a token matches when it contains
        // neither the FREE nor the VIP type string. For other types, it matches when it contains
        // this type's string. Groups that stay empty become placeholder rows further down.
        for (String s : VpnAgent.getInstance(context).getGroupTokens()) {
            if (serverType != ServerType.CUSTOM) {
                if (s.contains(serverType.type)) {
                    map.put(s, new ArrayList<VpnServer>());
                }
            } else {
                if (!s.contains(ServerType.FREE.type)
                        && !s.contains(ServerType.VIP.type)) {
                    map.put(s, new ArrayList<VpnServer>());
                }
            }
        }

        for (VpnServer server : VpnAgent.getInstance(context).getServers(useOpenVpn != 0 ? "ov" : "ipsec")) {
            // Servers of other types are skipped. A server whose token was not seeded still gets a
            // group of its own, so its token also produces a row.
            if (server.serverType != serverType) continue;

            String token = VpnAgent.getInstance(context).getGroupToken(server);
            List<VpnServer> group = map.get(token);
            if (group == null) {
                group = new ArrayList<>();
            }
            group.add(server);
            map.put(token, group);
        }

        for (List<VpnServer> list : map.values()) {
            // Sorting by VpnServer's natural order decides which server stands for the group,
            // since only index 0 is kept.
            Collections.sort(list);
        }

        // HashMap iteration order is arbitrary; the sorts that follow set the final order.
        for (String token : map.keySet()) {
            List<VpnServer> group = map.get(token);
            if (group != null && group.size() > 0) {
                serverList.add(group.get(0));
                allEmpty = false;
            } else {
                // placeholder entry built from the "country:area" token
                String[] parts = token.split(":");
                VpnServer server;
                if (parts.length > 1) {
                    if (!TextUtils.equals(parts[1], "vip")) {
                        server = new VpnServer(parts[0]);
                        server.area = parts[1];
                    } else {
                        server = new VpnServer(parts[0]);
                    }
                } else {
                    server = new VpnServer(token);
                }
                // Placeholders count as VIP for every list type except FREE.
                server.isVipServer = serverType != ServerType.FREE;
                server.serverType = serverType;
                serverList.add(server);
            }
        }
        // With no real servers at all, FREE lists, or any list when isVipUnlocked() holds, drop the
        // placeholders and end up empty.
        if (allEmpty && (serverType == ServerType.FREE || VpnAgent.getInstance(context).isVipUnlocked())) {
            serverList.clear();
        }
        // Natural-order sort before filter re-sorts by delay. Collections.sort is stable, so
        // servers with equal delay keep this order.
        Collections.sort(serverList);

        serverList = filter(serverList);
        // The fastest row is added only when at least one server survives filtering, so an empty
        // result stays empty.
        if (serverList.size() != 0) {
            // leading "fastest server" entry
            VpnServer fastServer = new VpnServer();
            fastServer.isVipServer = serverType != ServerType.FREE;
            fastServer.serverType = serverType;
            // Type 2 marks the synthetic row; both getItemViewType and bindView branch on it.
            fastServer.type = 2;
            fastServer.protocol = useOpenVpn != 0 ? "ov" : "ipsec";
            serverList.add(0, fastServer);
        }
        return serverList;
    }

    public ServerType getServerType() {
        return serverType;
    }

    /**
     * Nothing in this class listens to the agent. Callers must call this after the server list,
     * the connection or the auto-select state changes, or the rows and check marks go stale.
     */
    public void refresh() {
        servers = loadServers();
        connectedServer = VpnAgent.getInstance(context).getCurrentServer();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (servers == null) {
            return 0;
        }
        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the server's type field, which is 2 for the fastest row.
        return servers.get(position).type;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VpnServer server = servers.get(position);
        if (server == null) return null;

        return bindView(server, convertView);
    }

    private View bindView(VpnServer server, View convertView) {
        View itemView;
        ServerViewHolder holder;
        // A recycled row already carries its holder, so the seven view lookups run only on first
        // inflation.
        if (convertView == null) {
            holder = new ServerViewHolder();
            itemView = inflater.inflate(R.layout.activity_network_listitem, null);
            holder.nameText = (TextView) itemView.findViewById(R.id.tv_server_name);
            holder.areaText = (TextView) itemView.findViewById(R.id.textViewArea);
            holder.signalView = (ImageView) itemView.findViewById(R.id.imageViewSignal);
            holder.flagView = (ImageView) itemView.findViewById(R.id.imageViewFlag);
            holder.typeText = (TextView) itemView.findViewById(R.id.serverTypeTextView);
            holder.background = itemView.findViewById(R.id.bg_listitem);
            holder.check = itemView.findViewById(R.id.iv_check);
            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (ServerViewHolder) itemView.getTag();
        }
        if (server.type == 2) {
            holder.nameText.setText(context.getString(R.string.select_fastest_server));
            holder.flagView.setImageResource(R.drawable.flag_default);
            holder.signalView.setImageResource(R.drawable.server_signal_4);
            holder.areaText.setVisibility(View.GONE);
            holder.typeText.setVisibility(View.GONE);
            VpnServer s = VpnAgent.getInstance(context).getCurrentServer();
            // With no current server the protocol defaults to "ipsec". An ipsec list can therefore
            // still show its fastest row as checked while an "ov" list cannot.
            String protocol = s == null ? "ipsec" : s.protocol;
            // The fastest row is checked only when the agent's protocol matches this adapter's,
            // isAutoSelected() holds, and the agent's type equals this list's, with UNIFIED also counting for
            // VIP.
            boolean selected = TextUtils.equals(protocol, useOpenVpn != 0 ? "ov" : "ipsec")
                    && VpnAgent.getInstance(context).isAutoSelected()
                    && (VpnAgent.getInstance(context).getServerType() == serverType || (VpnAgent.getInstance(context).getServerType() == ServerType.UNIFIED && serverType == ServerType.VIP));
            if (selected) {
                holder.background.setBackgroundResource(R.drawable.bg_item_server_selected);
                holder.check.setVisibility(View.VISIBLE);
            } else {
                holder.background.setBackgroundResource(R.drawable.selector_network_item_background);
                holder.check.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.nameText.setText(server.country);
            // A failed flag lookup is ignored, and the view keeps whatever flag image it showed
            // before.
            try {
                holder.flagView.setImageResource(AppHelper.getFlagResourceId(context, server.flag));
            } catch (Throwable t) {
            }
            if (TextUtils.isEmpty(server.area)) {
                holder.areaText.setVisibility(View.GONE);
            } else {
                holder.areaText.setText(server.area);
                holder.areaText.setVisibility(View.VISIBLE);
            }
            // Outside isVipUnlocked(), VIP rows show the type label in place of the signal icon.
            if (server.isVipServer && !VpnAgent.getInstance(context).isVipUnlocked()) {
                holder.signalView.setVisibility(View.GONE);
                holder.typeText.setVisibility(View.VISIBLE);
            } else {
                holder.signalView.setVisibility(View.VISIBLE);
                holder.typeText.setVisibility(View.GONE);
                // Only reached for rows that show the signal icon, and the icon is picked by
                // getSignal() as the array index.
                holder.signalView.setImageDrawable(signalIcons[server.getSignal()]);
            }

            // A real server is checked only when isAutoSelected() is false and it shares an area with the
            // server captured at construction or the last refresh.
            boolean selected = !VpnAgent.getInstance(context).isAutoSelected()
                    && connectedServer != null
                    && connectedServer.isSameArea(server);
            if (selected) {
                // For Netflix servers the area must also equal VpnAgent's getSelectedArea(), or the row
                // stays unchecked.
                if (connectedServer.isNetflixServer()) {
                    if (TextUtils.equals(VpnAgent.getInstance(context).getSelectedArea(), server.area)) {
                        holder.background.setBackgroundResource(R.drawable.bg_item_server_selected);
                        holder.check.setVisibility(View.VISIBLE);
                    } else {
                        holder.background.setBackgroundResource(R.drawable.selector_network_item_background);
                        holder.check.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.background.setBackgroundResource(R.drawable.bg_item_server_selected);
                    holder.check.setVisibility(View.VISIBLE);
                }
            } else {
                holder.background.setBackgroundResource(R.drawable.selector_network_item_background);
                holder.check.setVisibility(View.INVISIBLE);
            }
        }
        return itemView;
    }

    /**
     * Sorts the input in place by ascending delay and drops entries with a delay of 0 or less. It
     * then groups the rest with US first, GB second and everything else last, each group keeping
     * delay order. For example, US 80, DE 20 and GB 50 come out as US 80, GB 50, DE 20.
     */
    private List<VpnServer> filter(List<VpnServer> serverList) {
        List<VpnServer> result = new ArrayList<>();
        List<VpnServer> usResult = new ArrayList<>();
        List<VpnServer> ukResult = new ArrayList<>();
        List<VpnServer> otherResult = new ArrayList<>();

        Collections.sort(serverList, new Comparator<VpnServer>() {
            @Override
            public int compare(VpnServer o1, VpnServer o2) {
                return (o1.delay - o2.delay);
            }
        });
        for (VpnServer server : serverList) {
            if (server.delay <= 0) continue;

            // The flag must be non-null for every server that gets this far, because equals is
            // called on it.
            if (server.flag.equals("US")) {
                usResult.add(server);
            } else if (server.flag.equals("GB")) {
                ukResult.add(server);
            } else {
                otherResult.add(server);
            }
        }

        result.addAll(usResult);
        result.addAll(ukResult);
        result.addAll(otherResult);
        return result;
    }
}
