package co.mellevel.lib.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import co.mellevel.lib.helper.ApiStatusHelper;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VipSubscriptionInfo;

import com.vpn.hub.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * Calls of the VPN API ({@code R.string.vpn_api_url}); answers are {@code {"code":int,"data":{}}},
 * code 0 = ok. Each call records in {@link ApiStatusHelper} whether the API answered.
 */
public class VpnApi {
    private static final int TIMEOUT = 10000;

    /**
     * Authorizes this device; the new user, or null.
     */
    public static UserInfo authorize(Context context) {
        JSONObject body = new JSONObject();
        try {
            body.put("device_id", getDeviceId(context));
        } catch (JSONException e) {
            return null;
        }
        JSONObject data = call(context, "POST", "api/user/authorize", body.toString());
        if (data == null) {
            return null;
        }
        UserInfo user = new UserInfo();
        user.userId = data.optInt("user_id");
        user.token = data.optString("token");
        user.setVipInfo(parseVipInfo(data));
        return user;
    }

    /**
     * Reloads the VIP state of {@code user} in place; false when the call failed.
     */
    public static boolean refreshUser(Context context, UserInfo user) {
        JSONObject data = call(context, "GET", "api/user/info?" + userQuery(user), null);
        if (data == null) {
            return false;
        }
        user.setVipInfo(parseVipInfo(data));
        return true;
    }

    /**
     * The JSON array of listed servers, or null when the call failed.
     */
    public static String fetchServers(Context context, UserInfo user) {
        JSONObject data = call(context, "GET", "api/servers?" + userQuery(user), null);
        if (data == null || data.optJSONArray("servers") == null) {
            return null;
        }
        return data.optJSONArray("servers").toString();
    }

    private static VipSubscriptionInfo parseVipInfo(JSONObject data) {
        JSONObject vip = data.optJSONObject("vip_info");
        return vip == null ? null : new Gson().fromJson(vip.toString(), VipSubscriptionInfo.class);
    }

    private static String userQuery(UserInfo user) {
        try {
            return "user_id=" + user.userId + "&token=" + URLEncoder.encode(String.valueOf(user.token), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * POSTs {@code body} to {@code path} with the given headers; the answer body, or "" when the
     * request fails or the answer is not HTTP 200.
     */
    public static String post(Context context, String path, Map<String, String> headers, String body) {
        String answer = request(context, "POST", path, headers, body);
        return answer == null ? "" : answer;
    }

    /**
     * @return "data" of an answer with code 0 ({} when absent), else null
     */
    private static JSONObject call(Context context, String method, String path, String body) {
        JSONObject answer = null;
        try {
            String text = request(context, method, path, null, body);
            answer = text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            answer = null;
        }
        ApiStatusHelper.setLastCallFailed(context, answer == null);
        if (answer == null || answer.optInt("code", -1) != 0) {
            return null;
        }
        JSONObject data = answer.optJSONObject("data");
        return data != null ? data : new JSONObject();
    }

    /**
     * @return the answer body of an HTTP 200 answer, else null
     */
    private static String request(Context context, String method, String path, Map<String, String> headers, String body) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(context.getString(R.string.vpn_api_url) + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return read(connection.getInputStream());
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * A random id made once per install.
     */
    private static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
