package com.example.jiaqichen.timetravel;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    // Notification builds its intents without an activity at hand
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
