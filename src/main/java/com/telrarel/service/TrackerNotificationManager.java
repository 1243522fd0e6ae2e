/*
 * Builds and posts the single ongoing, minimum-priority notification that stands for a tracking
 * session. The constructor runs once per service: on Android O and later it registers the channel
 * the notification is posted to, and it prepares one PendingIntent that every notification reuses
 * as its tap action. getRecorderNotification turns a TrackedActivity's state and tracking duration
 * into a title and a text line. updateNotification posts that result under a fixed id, so each
 * call replaces the previous notification instead of adding another.
 */
package com.telrarel.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.telrarel.models.TrackedActivity;
import com.telrarel.session.TrackerStateName;

public class TrackerNotificationManager {
    private TrackerSessionService context;
    private NotificationManagerCompat notificationManager;
    /**
     * The constructor registers a channel under this id, and getRecorderNotification attaches the
     * same id to each notification on O and later, so the two must stay equal.
     */
    public static String CHANNEL_ID = "relive-channel";
    /**
     * The service passes this same id to startForeground, so updateNotification overwrites the
     * foreground notification rather than posting a second one.
     */
    public static int NOTIFICATION_ID_RECORDER = 897613413;
    private NotificationChannel notificationChannel;
    private PendingIntent pendingNotificationIntent;


    public TrackerNotificationManager(TrackerSessionService context) {
        this.context = context;
        this.notificationManager = NotificationManagerCompat.from(context);
        
        // Channels exist only from API 26; on older releases the notification's importance comes
        // from setPriority in getRecorderNotification instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new NotificationChannel(CHANNEL_ID, "Zenlador", NotificationManager.IMPORTANCE_MIN);
            NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        
        Intent i = new Intent(Intent.ACTION_VIEW , Uri.parse("https://www.telrarel.example/tracker"));
        // Request code 0 with an update flag means every construction reuses and refreshes the
        // same PendingIntent; FLAG_IMMUTABLE is only added on M and later.
        this.pendingNotificationIntent = PendingIntent.getActivity(context, 0, i,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : 134217728);
    }
    
    public void updateNotification(TrackedActivity trackedActivity) {
       Notification n = getRecorderNotification(trackedActivity);
       notificationManager.notify(NOTIFICATION_ID_RECORDER, n);
    }
    
    public Notification getRecorderNotification(TrackedActivity trackedActivity) {
        Notification.Builder builder = new Notification.Builder(context);
        
        // The icon is looked up by name at runtime; getIdentifier returns 0 when no such mipmap
        // exists, and that 0 is passed on to setSmallIcon unchecked.
        @SuppressLint("DiscouragedApi")
        int drawableResourceId = context.getResources().getIdentifier(
                "ic_tracker",
                "mipmap",
                context.getPackageName()
            );
        builder.setSmallIcon(drawableResourceId);
        
        // uppercase activity type
        String activityType = trackedActivity.getConfig().getTranslatedActivityType();
        // Capitalises only the first character, so "running" becomes "Running"; this requires a
        // non-empty type string, because substring(0, 1) throws otherwise.
        activityType = activityType.substring(0, 1).toUpperCase() + activityType.substring(1);
        
        // A prepared activity has no elapsed time yet, so the title shows a fixed placeholder
        // instead of a duration.
        if (trackedActivity.getState() == TrackerStateName.Prepared) {
            builder.setContentTitle(activityType + " · --:--:--");
        } else {
            long duration = trackedActivity.getTrackingDuration();
            // Worked example: 3,725,000 ms gives seconds 3725 % 60 = "05", minutes 62 % 60 = "02",
            // hours "01", so the title suffix is " · 01:02:05". For 125,000 ms, hours is "00" and
            // the suffix is " · 02:05". Hours wrap at 24, so a full day shows as minutes and
            // seconds only.
            String seconds = String.format("%02d", (int) (duration / 1000 % 60));
            String minutes = String.format("%02d", (int) (duration / (1000 * 60) % 60));
            String hours = String.format("%02d", (int) (duration / (1000 * 60 * 60) % 24));
            
            String durationString = " · " + minutes + ":" + seconds;
            if (!hours.equals("00")) {
                durationString = " · " + hours + ":" + minutes + ":" + seconds;
            }
            builder.setContentTitle(activityType + durationString);
        }
        
        // States with no branch here, such as Prepared, get a notification without any content
        // text.
        if (trackedActivity.getState() == TrackerStateName.Started) {
            builder.setContentText(trackedActivity.getConfig().getTranslatedNotificationStarted());
        } else if (trackedActivity.getState() == TrackerStateName.Paused || trackedActivity.getState() == TrackerStateName.ForcePaused) {
            builder.setContentText(trackedActivity.getConfig().getTranslatedNotificationPaused());
        } else if (trackedActivity.getState() == TrackerStateName.AutoPaused) {
            builder.setContentText(trackedActivity.getConfig().getTranslatedNotificationAutoPaused());
        }
        
        // Ongoing keeps the user from swiping it away, and only-alert-once stops each refreshed
        // duration from sounding or vibrating again.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setContentIntent(pendingNotificationIntent);
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return builder.build();
        }
        
        builder.setChannelId(CHANNEL_ID);
        return builder.build();
    }
    
}
