/*
 * Builds and posts the single ongoing notification shown while an activity is being recorded. The
 * constructor registers a minimum-importance channel on Android 8 and later and prepares a tap
 * action that opens a web page. getRecorderNotification turns the activity's state and elapsed
 * time into a title and a state message. updateNotification reposts it under the fixed recorder
 * ID, so it replaces the one the service shows in the foreground.
 */
package cc.relive.tracker.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import cc.relive.tracker.android.models.TrackedActivity;
import cc.relive.tracker.android.session.TrackerStateName;

public class TrackerNotificationManager {
    public static String CHANNEL_ID = "relive-channel";
    /**
     * The service's startForeground call uses this same ID, so notify with it replaces the
     * foreground notification instead of adding a second one.
     */
    public static int NOTIFICATION_ID_RECORDER = 897613413;
    private final TrackerSessionService context;
    private final NotificationManagerCompat notificationManager;
    private NotificationChannel notificationChannel;
    private final PendingIntent pendingNotificationIntent;

    public TrackerNotificationManager(TrackerSessionService context) {
        this.context = context;
        this.notificationManager = NotificationManagerCompat.from(context);

        // We must register the channel with the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Tracker", NotificationManager.IMPORTANCE_MIN);
            notificationChannel = channel;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // Tapping the notification opens a fixed web address in a viewer; FLAG_IMMUTABLE is needed
        // because Android 12 and later reject pending intents that do not declare their
        // mutability.
        pendingNotificationIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tracker-app.example/tracker")), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public Notification getRecorderNotification(TrackedActivity activity) {
        Notification.Builder notification = new Notification.Builder(context);

        // The icon is resolved by name at run time, which yields 0 when no mipmap resource with
        // that name exists.
        notification.setSmallIcon(context.getResources().getIdentifier("ic_tracker", "mipmap", context.getPackageName()));
        String activityType = activity.getConfig().getTranslatedActivityType();
        // Only the first character is upper-cased; the translated type must be non-empty, because
        // substring(0, 1) throws on an empty string.
        String activityTypeCapitalized = activityType.substring(0, 1).toUpperCase() + activityType.substring(1);
        if (activity.getState() != TrackerStateName.Prepared) {
            long trackingDuration = activity.getTrackingDuration();
            // The duration is in milliseconds and each part is zero-padded: 3,725,000 ms is 3725
            // s, giving secs 05, mins 62 % 60 = 02 and hours 01.
            String secs = String.format("%02d", (int) (trackingDuration / 1000 % 60));
            String mins = String.format("%02d", (int) (trackingDuration / (60 * 1000) % 60));
            String hours = String.format("%02d", (int) (trackingDuration / (60 * 60 * 1000) % 24));

            // Hours appear only when non-zero, so 125,000 ms shows 02:05 and 3,725,000 ms shows
            // 01:02:05; hours wrap at 24, so 25 hours shows 01.
            String formattedTime = " · " + mins + ":" + secs;
            if (!hours.equals("00")) {
                formattedTime = " · " + hours + ":" + mins + ":" + secs;
            }

            notification.setContentTitle(activityTypeCapitalized + formattedTime);
        } else {
            notification.setContentTitle(activityTypeCapitalized + " · --:--:--");
        }
        // States with no branch here, such as Prepared, get a title but no message.
        if (activity.getState() == TrackerStateName.Started) {
            notification.setContentText(activity.getConfig().getTranslatedNotificationStarted());
        } else if (activity.getState() == TrackerStateName.Paused || activity.getState() == TrackerStateName.ForcePaused) {
            notification.setContentText(activity.getConfig().getTranslatedNotificationPaused());
        } else if (activity.getState() == TrackerStateName.AutoPaused) {
            notification.setContentText(activity.getConfig().getTranslatedNotificationAutoPaused());
        }

        notification.setOngoing(true);
        // Repeated posts under the same ID then update the notification silently instead of
        // sounding or vibrating again.
        notification.setOnlyAlertOnce(true);
        notification.setPriority(Notification.PRIORITY_MIN);
        notification.setContentIntent(pendingNotificationIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(CHANNEL_ID);
        }       

        return notification.build();
    }

    public void updateNotification(TrackedActivity activity) {
        Notification notification = getRecorderNotification(activity);
        notificationManager.notify(NOTIFICATION_ID_RECORDER, notification);
    }
}
