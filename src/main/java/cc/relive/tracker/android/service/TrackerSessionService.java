/*
 * Runs recording as an Android service that clients bind to, with a binder that forwards each call
 * to a single TrackerSession and ends the process on any exception it throws. onCreate builds the
 * session and its helpers. onStartCommand puts the service in the foreground with the recorder
 * notification and restarts a one-minute timer. onDestroy cancels the timer, tears the session
 * down and drops the notification. mBound is set by bind, rebind and unbind; it decides whether
 * session events are broadcast, and unbinding stops the service unless an activity is being
 * tracked.
 */
package cc.relive.tracker.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import cc.relive.tracker.android.ITrackerSession;
import cc.relive.tracker.android.database.DataManager;
import cc.relive.tracker.android.session.TrackerSession;
import cc.relive.tracker.android.session.TrackerStateName;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerSessionService extends Service {
    private TrackerSession session;
    private boolean mBound;
    private LocationManager locationManager;
    private PowerManager powerManager;
    private Timer activeTimer;
    private TrackerNotificationManager trackerNotificationManager;

    /**
     * Tracking counts as started in Started and in any of the three paused states; Prepared and
     * every other state count as not started.
     */
    private boolean isTrackingStarted() {
        return session.getState().equals(TrackerStateName.Started) || session.getState().equals(TrackerStateName.Paused) || session.getState().equals(TrackerStateName.ForcePaused) || session.getState().equals(TrackerStateName.AutoPaused);
    }

    private void scheduleTimer() {
        // Cancelling the old timer first keeps repeated start commands from stacking timers.
        if (activeTimer != null) {
            activeTimer.cancel();
            activeTimer = null;
        }

        activeTimer = new Timer();

        // Fires at once and then every 60,000 ms, one minute, on the timer's own background
        // thread, collecting the power manager's power-saving and idle flags into a JSON object.
        activeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                JSONObject properties = new JSONObject();

            PowerManager powerManager = TrackerSessionService.this.powerManager;
            if (powerManager != null) {
                try {
                    // getLocationPowerSaveMode exists only from API level 28.
                    if (Build.VERSION.SDK_INT >= 28) {
                        properties.put("PowerManager.LOCATION_MODE", powerManager.getLocationPowerSaveMode());
                    }
                    properties.put("isDeviceIdleMode", powerManager.isDeviceIdleMode());
                    properties.put("isIgnoringBatteryOptimizations", powerManager.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName()));
                    properties.put("isPowerSaveMode", powerManager.isPowerSaveMode());
                    properties.put("isWakeLockLevelSupported", powerManager.isWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }


            }
        }
        }, 0, 60000);
    }

    private void startRunningInForeground() {
        // On Android 14 and later, for apps that target it, a location-type foreground start
        // without location permission throws a SecurityException, so without permission the
        // service is not put in the foreground here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && getApplicationContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (session.hasAnyLocationPermission()) {
                startForeground(TrackerNotificationManager.NOTIFICATION_ID_RECORDER,
                        trackerNotificationManager.getRecorderNotification(session.getActivity()), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            }
        } else {
            startForeground(TrackerNotificationManager.NOTIFICATION_ID_RECORDER,
                    trackerNotificationManager.getRecorderNotification(session.getActivity()));
        }
    }

    private void stopRunningInForeground(TrackerStateName sessionState) {
        JSONObject previousSessionUnexpectedlyDestroyedSB = new JSONObject();
        try {
            previousSessionUnexpectedlyDestroyedSB.put("CurrentState", sessionState.name());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Passing true also removes the recorder notification.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        mBound = true;
        // Every bind gets the same binder, and clients reach the session only through it.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A second onCreate on the same instance would replace a live session with a new one, so
        // it fails immediately instead.
        if (session != null) {
            throw new RuntimeException("TrackerSessionService onCreate called multiple times?");
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Built here so that startRunningInForeground and updateNotification find it ready.
        trackerNotificationManager = new TrackerNotificationManager(this);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        session = new TrackerSession(this, locationManager);

        // This replaces the process-wide handler for every thread, not just this service's, and
        // hands each exception on to the handler it replaces.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread t, final Throwable e) {
                JSONObject properties = new JSONObject();
                try {
                    properties.put("thrown_error", e.toString());
                } catch (Exception e1) {
                    throw new RuntimeException(e1);
                }

                if (previousHandler != null) {
                    previousHandler.uncaughtException(t, e);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (activeTimer != null) {
            activeTimer.cancel();
            activeTimer = null;
        }

        // The state is captured first because the session field is set to null before
        // stopRunningInForeground receives it.
        TrackerStateName sessionState = session.getState();
        session.onDestroy();
        session = null;

        stopRunningInForeground(sessionState);

        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        mBound = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JSONObject properties = new JSONObject();
        try {
            // Under START_STICKY the system may restart the service after killing it and deliver a
            // null intent, hence the null checks.
            properties.put("intended", intent != null ? "yes" : "no");
            properties.put("sessionState", session.getState());
            properties.put("flag", flags);
            properties.put("action", intent != null ? intent.getAction() : "not present");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Both the foreground start and the timer restart run on every start command, not only the
        // first.
        startRunningInForeground();

        scheduleTimer();

        // START_STICKY asks the system to recreate the service if its process is killed while the
        // service is started.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBound = false;

        // Unbinding while an activity is recorded keeps the service alive for the recording;
        // otherwise the service stops itself.
        if (!isTrackingStarted()) {
            stopSelf();
        }
        // Returning true makes the system call onRebind, not onBind, when a client binds again,
        // and onRebind sets mBound back to true.
        return true;
    }


    public void sendEventToApp(String eventName, HashMap data) {
        // Events are dropped, not queued, while no client is bound; the payload travels as a
        // serialized TrackerSessionEvent in a broadcast.
        if (!mBound) {
            return;
        }
        sendBroadcast(new TrackerSessionEvent(eventName, data).createIntent());
    }

    /**
     * Each method delegates to the session; on any exception it logs the error and the process
     * exits with status 1, so a failure never returns to the caller. The rethrow after System.exit
     * gives the catch block an abrupt ending, because the language cannot know that exit never
     * returns.
     */
    private final ITrackerSession.Stub binder = new ITrackerSession.Stub() {
        @Override
        public String getState() {
            try {
                return session.getState().name();
            } catch (Exception e) {
                Log.e("zenlador-tracker", "getState dying due to exception", e);
                System.exit(1);
                throw e;
            }
        }

        @Override
        public String getActivityId() {
            try {
                return session.getActivityId();
            } catch (Exception e) {
                Log.e("zenlador-tracker", "getActivityId dying due to exception", e);
                System.exit(1);
                throw e;
            }
        }

        @Override
        public void configUpdated() {
            try {
                // Reloads the current activity through DataManager and reposts the notification
                // built from it.
                updateNotification(session.getActivityId());
            } catch (Exception e) {
                Log.e("zenlador-tracker", "configUpdated dying due to exception", e);
                System.exit(1);
                throw e;
            }
        }

        @Override
        public void navigationRouteUpdated() {
            try {
                session.updateNavigationRouteFromDatabase();
            } catch (Exception e) {
                Log.e("zenlador-tracker", "navigationRouteUpdated dying due to exception", e);
                System.exit(1);
                throw e;
            }
        }

        @Override
        public void onLocationPermissionChange(boolean hasLocationPermission) {
            try {
                session.onLocationPermissionChange(hasLocationPermission);
            } catch (Exception e) {
                Log.e("zenlador-tracker", "onLocationPermissionChange dying due to exception", e);
                System.exit(1);
                throw e;
            }
        }

        @Override
        public void onLocationServicesEnabledChange(boolean locationServicesEnabled) {
            try {
                session.onLocationServicesEnabledChange(locationServicesEnabled);
            } catch (Exception e) {
                Log.e("zenlador-tracker", "onLocationServicesEnabledChange dying due to exception", e);
                System.exit(1);
                throw e;
            }
        }

        @Override
        public String start() {
            try {
                // Returns the name of the state that the session reports after the call.
                return session.start().name();
            } catch (Exception e) {
                Log.e("zenlador-tracker", "start dying due to exception", e);
                System.exit(1);
                throw e;
            }
        }

        @Override
        public String resume() {
            try {
                return session.resume().name();
            } catch (Exception e) {
                Log.e("zenlador-tracker", "resume dying due to exception", e);
                System.exit(1);
                throw e;
            }
        }

        @Override
        public String pause() {
            try {
                return session.pause().name();
            } catch (Exception e) {
                Log.e("zenlador-tracker", "pause dying due to exception", e);
                System.exit(1);
                throw e;
            }
        }

        @Override
        public String finish() {
            try {
                return session.finish().name();
            } catch (Exception e) {
                Log.e("zenlador-tracker", "finish dying due to exception", e);
                System.exit(1);
                throw e;
            }
        }
    };

    public void updateNotification(String activityId) {
        // Looks the activity up by ID in the DataManager singleton and reposts the recorder
        // notification under the fixed ID, replacing the one shown.
        trackerNotificationManager.updateNotification(DataManager.getInstance(this).getActivity(activityId));
    }
}
