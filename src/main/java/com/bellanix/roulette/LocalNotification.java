/*
 * Shows one system tray notification from Unity: show moves the work onto the current activity's
 * UI thread, and post builds and sends the notification. On Android O and later, post creates the
 * high-importance channel only if it is missing. The notification uses the app icon, and a tap
 * relaunches the app. Any exception in either stage is swallowed. A missing activity or
 * NotificationManager means nothing is posted and the caller is not told.
 */
package com.bellanix.roulette;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

/**
 * Posts a notification to the Android system tray from the current Unity
 * activity's UI thread.
 *
 * The method is a single static entrypoint with simple String args so it can
 * be called directly from the Unity side.
 */
public class LocalNotification {

    /**
     * On O and later, a channel that already has this id is reused unchanged, so new name or
     * importance values only apply under a new id.
     */
    private static final String CHANNEL_ID = "moneytime_default";
    private static final String CHANNEL_NAME = "Notifications";

    public static void show(final String title, final String message) {
        try {
            final Activity activity = UnityPlayer.currentActivity;
            // With no activity there is no context or UI thread to use, so the call quietly does
            // nothing.
            if (activity == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        post(activity, title, message);
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    private static void post(Context ctx, String title, String message) {
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
            if (existing == null) {
                NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
                );
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
            }
        }
        // An icon id of 0 means the app has no icon resource, and setSmallIcon needs a real one,
        // so the platform info icon is used instead.
        int iconResId = ctx.getApplicationInfo().icon;
        if (iconResId == 0) iconResId = android.R.drawable.ic_dialog_info;
        PendingIntent pi = null;
        try {
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From Android S, a PendingIntent must state its mutability.
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
                // PendingIntent, which is updated in place.
                pi = PendingIntent.getActivity(ctx, 0, launch, flags);
            }
        } catch (Throwable ignored) {}
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(ctx);
            // Before O there are no channels, so high priority is set here instead of through
            // channel importance.
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        builder
            .setSmallIcon(iconResId)
            .setContentTitle(title != null ? title : "")
            .setContentText(message != null ? message : "")
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_ALL);
        // A message longer than 40 characters, for example 41, gets BigTextStyle so the whole text
        // shows when the notification is expanded.
        if (message != null && message.length() > 40) {
            builder.setStyle(new Notification.BigTextStyle().bigText(message));
        }
        if (pi != null) builder.setContentIntent(pi);
        // The id comes from the clock, masked to a non-negative int, so later posts usually get
        // new ids and do not replace earlier ones. Two posts in the same millisecond share an id,
        // and the second replaces the first.
        int nid = (int) (System.currentTimeMillis() & 0x7FFFFFFFL);
        nm.notify(nid, builder.build());
    }
}
