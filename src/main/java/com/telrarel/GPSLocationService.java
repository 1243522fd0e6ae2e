/*
 * Android service that records GPS fixes for one tracked activity at a time. startTracking reads
 * the activity's sample interval and pausing threshold from DataManager, goes foreground,
 * registers a GPSLocationListener on the GPS provider and posts an ongoing notification.
 * onLocationChanged turns each fix into a TrackedLocation carrying the cumulative distance and the
 * auto-pause flag, feeds it to the auto-pause window, drops implausible fixes, stores the rest
 * under trackingID and broadcasts them in-process. trackingID, the auto-pause flag and its speed
 * window persist across calls; only stopTracking resets the pause state.
 */
package com.telrarel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.telrarel.datastorage.DataManager;

import java.util.ArrayList;

public class GPSLocationService extends Service {

    private static String LOGTAG = "GPSLocationService";
    private static NotificationManager notificationManager;
    /**
     * Shared by startForeground and notify, so showNotification replaces the placeholder
     * foreground notification rather than adding a second one.
     */
    private static int NOTIFICATIONID = 897613413;

    private IBinder binder = new LocationBinder();

    private LocationManager locationManager;
    private GPSLocationListener locationListener;
    private long trackingID;
    private boolean locationCollectingIsEnabled = false;

    private double pausingThreshold;
    private int sampleInterval;

    private boolean isAutoPaused = false;
    private int noSpeedCount = 0;
    /**
     * Recent fixes that carried a speed, trimmed to the five newest once a sixth arrives; the
     * auto-pause decision counts over them.
     */
    private ArrayList<TrackedLocation> lastLocations = new ArrayList<>();


    /**
     * Returns the running total, not the step: with 120 m stored and a fix 15 m away it gives 135,
     * while auto-paused it stays 120, and with nothing stored yet it gives 0.
     */
    private double getTotalDistanceIncrement(TrackedLocation lastStoredLocation, Location newLocation) {
        if (lastStoredLocation != null) {
            if (isAutoPaused) {
                return lastStoredLocation.getDistanceMeters();
            } else {
                return lastStoredLocation.getDistanceMeters() + lastStoredLocation.distanceTo(newLocation);
            }
        }
        return 0.0;
    }

    private void startLocationUpdates() {
        Log.d(LOGTAG, "Starting location manager updates");
        if (locationListener == null) {
            locationListener = new GPSLocationListener(this);
        }
        // minTime is in milliseconds and the minimum distance is 0, so the provider is asked for a
        // fix every sample interval whether or not the device moved.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, sampleInterval, 0, locationListener);
        locationCollectingIsEnabled = true;
    }

    private void stopLocationUpdates() {
        Log.d(LOGTAG, "Stopping location manager updates");
        // Also removes the foreground notification, so both pausing and stopping take the service
        // out of the foreground.
        stopForeground(true);
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationCollectingIsEnabled = false;
    }

    private void showNotification() {
        Log.d(LOGTAG, "showNotification Called");
        // Tapping the notification opens this deep link; the icon is looked up by resource name at
        // run time.
        Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("cc.relive.reliveapp://tracker/TrackerScreen"));
        PendingIntent pendingResultIntent = PendingIntent.getActivity(getBaseContext(), 0, resultIntent, 0);
        Notification notification = new Notification.Builder(getBaseContext())
                .setSmallIcon(getBaseContext().getResources().getIdentifier("ic_tracker", "mipmap", "cc.relive.reliveapp"))
                .setContentTitle(TelraRelModule.intentContent)
                .setContentIntent(pendingResultIntent)
                .setOngoing(true)
                .build();
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATIONID, notification);
    }

    private void removeNotification() {
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Rejects fixes with accuracy worse than 1000 m, speed above 70 m/s, or less than 0.1 m from
     * the last stored fix; e.g. a fix 0.05 m from the last one is dropped as a duplicate.
     */
    private boolean checkLocation(TrackedLocation location, TrackedLocation lastStoredLocation) {
        if (location.getAccuracy() > 1000) {
            return false;
        } else if (location.getSpeed() > 70) {
            return false;
        } else if (lastStoredLocation != null && location.distanceTo(lastStoredLocation) < 0.1) {
            return false;
        }
        return true;
    }

    /**
     * Pauses when at most one of the five newest speeds exceeds pausingThreshold and unpauses when
     * at least four do; with threshold 0.3 and speeds 0.1, 0.2, 0.5, 0.1, 0.0 only one is above,
     * so it pauses. The check runs only when a fix with speed pushes the window to six, so fixes
     * without speed never trigger it.
     */
    private void determineAutoPause(TrackedLocation location) {
        if (location.hasSpeed()) {
            lastLocations.add(location);
            noSpeedCount = 0;
        } else {
            noSpeedCount += 1;
            if (isAutoPaused() && noSpeedCount >= 5) {
                // Leave auto pause after five consecutive updates without speed
                isAutoPaused = false;
                return;
            }
        }

        if (lastLocations.size() > 5) {
            lastLocations.remove(0);
            int numberOfAboveThreshold = 0;
            for (TrackedLocation loc : lastLocations) {
                if (loc.hasSpeed() && loc.getSpeed() > pausingThreshold) {
                    numberOfAboveThreshold += 1;
                }
            }
            if (!isAutoPaused() && numberOfAboveThreshold <= 1) {
                Log.d(LOGTAG, "Automatically pausing based on on speed");
                isAutoPaused = true;

            } else if (isAutoPaused() && numberOfAboveThreshold >= 4) {
                Log.d(LOGTAG, "Automatically unpausing based on on speed");
                isAutoPaused = false;
            }
        }
    }

    public boolean locationCollectingIsEnabled() {
        return locationCollectingIsEnabled;
    }

    public boolean isAutoPaused() {
        return isAutoPaused;
    }

    public class LocationBinder extends Binder {
        public GPSLocationService getService() {
            return GPSLocationService.this;
        }
    }

    @Override
    public void onCreate() {
        locationManager = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOGTAG, "onStartCommand Called");
        if (intent == null) {
            Log.d(LOGTAG, "intent == null, restart tracking!");
            // A null intent means the system restarted the service under START_STICKY; the last
            // activity in DataManager's list is resumed only if its stop time was never set.
            ArrayList<TrackedActivity> activities = DataManager.getInstance(this).getAllActivities();
            if (!activities.isEmpty()) {
                TrackedActivity trackedActivity = activities.get(activities.size() - 1);
                if (!trackedActivity.isFinished()) {
                    startTracking(trackedActivity.getId());
                }

            }



        }
        return START_STICKY;
    }

    public void startTracking(long trackingId) {
        startForeground(NOTIFICATIONID, new Notification());
        TrackedActivity trackedActivity = DataManager.getInstance(this).getActivity(trackingId);
        pausingThreshold = trackedActivity.getPausingThreshold();
        // Stored in seconds, passed to the location manager in milliseconds: the default 3 becomes
        // 3000.
        sampleInterval = trackedActivity.getSampleInterval() * 1000;
        this.trackingID = trackingId;
        startLocationUpdates();
        showNotification();
        Log.d(LOGTAG, "GPS location service started");
    }

    public void pauseTracking() {
        stopLocationUpdates();
        DataManager.getInstance(this).addPausedPoint(trackingID);
    }

    public void stopTracking() {
        stopLocationUpdates();
        // The next track starts unpaused, with no speeds of this one.
        isAutoPaused = false;
        noSpeedCount = 0;
        lastLocations.clear();
    }

    public void onLocationChanged(Location location) {
        TrackedLocation lastStoredLocation = DataManager.getInstance(this).getLastLocation(this.trackingID);
        TrackedLocation trackedLocation = new TrackedLocation(location, isAutoPaused, getTotalDistanceIncrement(lastStoredLocation, location));

        // Runs before the filter, so rejected fixes still move the pause state; the flag stored in
        // trackedLocation is the one from before this update.
        determineAutoPause(trackedLocation);

        if (!checkLocation(trackedLocation, lastStoredLocation)) {
            return;
        }

        Log.d(LOGTAG, "Location update at time: " + location.getTime());
        DataManager.getInstance(this).putLocation(trackingID, trackedLocation);
        sendEventToApp(new GPSServiceEvent("locationReceived", trackedLocation.serializeToMap()));
    }


    private void sendEventToApp(GPSServiceEvent event) {
        Intent intent = event.createIntent();
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        removeNotification();
        stopLocationUpdates();
        Log.d(LOGTAG, "GPS location service destroyed");
        super.onDestroy();
    }
}
