/*
 * Posts one system notification with sound, blue light and auto-cancel. Tapping it opens
 * MainActivity when Login.loggedIn is set and Landing otherwise. It uses App.context rather than a
 * caller's Context, so it can be called from places such as a broadcast receiver.
 */
package com.example.jiaqichen.timetravel;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

public class Notification {
    public static void show(String title, String text) {
        Intent notificationIntent;
        if (Login.loggedIn) {
            notificationIntent = new Intent(App.context, MainActivity.class);
        } else {
            notificationIntent = new Intent(App.context, Landing.class);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // target intent on every call.
        PendingIntent contentIntent = PendingIntent.getActivity(App.context, 0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notification =
                new NotificationCompat.Builder(App.context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        notification.setContentIntent(contentIntent);
        notification.setAutoCancel(true);
        notification.setLights(Color.BLUE, 500, 500);
        notification.setStyle(new NotificationCompat.InboxStyle());

        NotificationManager notificationManager = (NotificationManager)
                App.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(1, notification.build());
    }

}
