/*
 * Fetches one order as JSON on a cached background thread pool and reports the outcome on the main
 * thread through a three-way callback. findOne reads the whole response body as one JSON object,
 * then posts a Runnable to the main looper, so each callback may touch views directly. The
 * callback sees either the data, the server's error message or a connection error, never more than
 * one per call.
 */
package com.taltanix.daijia.consumer.hbsfeiyuclient.app;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//asks the server off the main thread and answers on it
public class Api {

    private static final Api INSTANCE = new Api();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Api getInstance() {
        return INSTANCE;
    }

    public interface ApiCallbackJson1 {
        void doSuccess(JsonElement data);

        void doError(String message);

        void connErr();
    }

    public void findOne(final String urlHost, final long orderId, final ApiCallbackJson1 callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject answer;
                try {
                    // Only "orderId=" and the number are appended, so the host must already end
                    // with "?" or "&"; a host ending in "find?" with id 42 yields
                    // "find?orderId=42".
                    HttpURLConnection conn = (HttpURLConnection) new URL(urlHost + "orderId=" + orderId).openConnection();
                    try (Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8")) {
                        answer = JsonParser.parseReader(reader).getAsJsonObject();
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    // Any failure, whether a network error, an HTTP error status that makes
                    // getInputStream throw, or a body that is not a JSON object, becomes null and
                    // is reported as connErr.
                    answer = null;
                }
                final JsonObject json = answer;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A reply without "success" also counts as a connection error; a false
                        // flag gives doError with "message", or an empty string when that is
                        // absent.
                        if (json == null || !json.has("success")) {
                            callback.connErr();
                        } else if (json.get("success").getAsBoolean()) {
                            // When the reply has no "data" member, Gson returns null here and
                            // doSuccess receives null.
                            callback.doSuccess(json.get("data"));
                        } else {
                            callback.doError(json.has("message") ? json.get("message").getAsString() : "");
                        }
                    }
                });
            }
        });
    }
}
