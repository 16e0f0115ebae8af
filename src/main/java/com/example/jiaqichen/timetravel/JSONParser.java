/*
 * Sends one HTTP request and reads the whole reply as a single JSON object. The body is either the
 * caller's HttpEntity, sent with that entity's own content type, or the params map form-encoded as
 * key=value pairs joined by '&'. Any IOException or JSONException is logged under the request URL
 * and turned into a null return, so every caller must check for null. Because HttpURLConnection
 * throws from getInputStream on an error status, a 404 reply also gives null.
 */
package com.example.jiaqichen.timetravel;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    // Sends the params form-encoded, or the entity as the body; the answer as JSON, null when
    // there is none
    public JSONObject makeHttpRequest(String url, String method,
                                      HashMap<String, String> params, HttpEntity entity) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // Output must be enabled before getOutputStream can be called; both branches write a
            // request body.
            conn.setDoOutput(true);
            OutputStream out;
            if (entity != null) {
                // The header has to be set before getOutputStream, because the connection is
                // opened at that point and request properties can no longer change.
                conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
                out = conn.getOutputStream();
                entity.writeTo(out);
            } else {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // The separator goes before every pair except the first, e.g. {a=1, b=2}
                    // becomes a=1&b=2 in the map's iteration order.
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                // sent as application/x-www-form-urlencoded, HttpURLConnection's default
                out = conn.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
            }
            // The body is closed before the reply is read; getInputStream then sends the request
            // and waits for the status.
            out.close();

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read gives -1 at the end of the stream and at least one byte otherwise, so the loop
            // copies everything into answer.
            for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
            in.close();
            // A reply that is empty or not a JSON object throws JSONException here, which also
            // ends in null.
            return new JSONObject(answer.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Log.e("JSON Parser", "No answer from " + url, e);
            return null;
        }
    }
}
