/*
 * Builds the notification BlockService shows while in the foreground, with a tap action that opens
 * FirstActivity. From O on, it creates a low-importance channel and posts on it; earlier levels
 * set minimum priority instead. The PendingIntent is cached per builder, and BlockService creates
 * a new builder for each call.
 */
package com.zalronia.blockmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zalronia.FirstActivity;

public class ServiceNotificationBuilder {
    /**
     * Built on the first createNotification call and reused for later calls on the same builder.
     */
    private PendingIntent contentIntent;

    public Notification createNotification(Context context, String title, String content, int icon) {
        Notification notif;
        if (contentIntent == null) {
            Intent intent = new Intent(context, FirstActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing FirstActivity to the front instead of
            // stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int version = android.os.Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "ChatLockSrv";// The id of the channel.
            CharSequence name = "Service Notification";// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Creating a channel whose id already exists does not add a second channel, so this
            // runs for every notification without piling up channels.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }

            mBuilder.setSmallIcon(icon);
            // The accent color is set only in this O branch.
            mBuilder.setColor(ContextCompat.getColor(context, android.R.color.holo_green_light));
            mBuilder.setContentTitle(title);// title for notification
            mBuilder.setContentText(content);// message for notification
            mBuilder.setContentIntent(contentIntent);
            notif = mBuilder.build();

        } else if (version >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // This branch and the one below build the same notification; the channel id passed to
            // the builder is ignored below O.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "channel");
            mBuilder.setSmallIcon(icon);
            mBuilder.setContentTitle(title);// title for notification
            mBuilder.setContentText(content);// message for notification
            mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            mBuilder.setContentIntent(contentIntent);
            notif = mBuilder.build();
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "channel");
            mBuilder.setSmallIcon(icon);
            mBuilder.setContentTitle(title);// title for notification
            mBuilder.setContentText(content);// message for notification
            mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            mBuilder.setContentIntent(contentIntent);
            notif = mBuilder.build();
        }

        return notif;
    }
}
