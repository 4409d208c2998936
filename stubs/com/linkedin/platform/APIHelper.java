// Stand-in for the LinkedIn mobile SDK: the API client. A GET with the session's token; the system
// property linkedin.api.base, when set, replaces the https://api.linkedin.com/v1 prefix of the URL.
package com.linkedin.platform;

import android.content.Context;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class APIHelper {
    private static final String API_BASE = "https://api.linkedin.com/v1";
    private static APIHelper instance;

    public static synchronized APIHelper getInstance(Context context) {
        if (instance == null) {
            instance = new APIHelper();
        }
        return instance;
    }

    /**
     * Answers on the calling thread: the JSON body of a 2xx reply, else the status (0 when no reply).
     */
    public void getRequest(Context context, String url, ApiListener apiListener) {
        String base = System.getProperty("linkedin.api.base");
        if (base != null && url.startsWith(API_BASE)) {
            url = base + url.substring(API_BASE.length());
        }
        AccessToken token = LISessionManager.getInstance(context).getSession().getAccessToken();
        int status = 0;
        String body;
        JSONObject json = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token.getValue());
            }
            status = connection.getResponseCode();
            body = read(status < 300 ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
            if (status / 100 == 2) {
                json = new JSONObject(body);
            }
        } catch (IOException | JSONException e) {
            body = e.toString();
        }
        if (json != null) {
            apiListener.onApiSuccess(new ApiResponse(json));
        } else {
            apiListener.onApiError(new LIApiError(status, body));
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
