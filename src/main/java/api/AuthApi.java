package api;

import android.content.Context;

import com.vallenix.sdk.models.SDKUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import common.UserPrefs;
import network.RequestCallback;

/**
 * Calls to the login server at SDKUtil.api_url: form POSTs answered with JSON. Each request runs
 * on a worker thread, and onSuccess or onFailure is called there.
 */
public class AuthApi {

    public void login(String account, String password, String deviceId, RequestCallback callback) {
        post("login", callback, "account", account, "password", password, "device_id", deviceId);
    }

    public void register(String account, String password, String deviceId, String email,
                         RequestCallback callback) {
        post("register", callback, "account", account, "password", password,
                "device_id", deviceId, "email", email);
    }

    public void getUserInfo(Context context, RequestCallback callback) {
        post("userinfo", callback, "access_token", UserPrefs.getAccessToken(context));
    }

    /** fields holds name, value pairs. */
    private void post(String path, final RequestCallback callback, String... fields) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            if (i > 0) {
                form.append('&');
            }
            form.append(fields[i]).append('=').append(SDKUtil.endcodeURL(fields[i + 1]));
        }
        final String url = SDKUtil.api_url + path;
        final byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
        callback.onStart(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 0;
                String response = "";
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                    status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    if (in != null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            bytes.write(buffer, 0, n);
                        }
                        in.close();
                        response = bytes.toString("UTF-8");
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (status >= 200 && status < 300) {
                    callback.onSuccess(status, response);
                } else {
                    callback.onFailure(status, response);
                }
            }
        }).start();
    }
}
