package com.example.jiaqichen.timetravel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import webservice.DiaryServer;

/** Starts the server stand-in, points the app's URLs at it, and runs the app's AsyncTasks. */
public class WebService extends ExternalResource {
    DiaryServer server;
    private final PausedExecutorService tasks = new PausedExecutorService();

    @Override
    protected void before() throws Exception {
        server = new DiaryServer(0, Files.createTempDirectory("uploads").toFile());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @Override
    protected void after() {
        server.stop();
        tasks.shutdownNow();
    }

    /** Runs every queued task and what it posts back, until nothing is left. */
    void flush() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.runAll() > 0);
    }

    /** Calls a service the way the app does, e.g. call("myDiary.php", "ownerName", "alice"). */
    JSONObject call(String service, String... keysAndValues) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        return new JSONParser().makeHttpRequest(
                "http://timetravel.example/webservice/" + service, "POST", params, null);
    }
}
