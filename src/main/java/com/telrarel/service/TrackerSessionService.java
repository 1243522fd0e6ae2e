/*
 * Runs a tracking session as a service that is both started and bound. onCreate builds the
 * session, the notification manager and system-service handles, and installs a process-wide
 * uncaught-exception handler. onStartCommand moves the service to the foreground with the recorder
 * notification and restarts a once-a-minute timer. Bound clients drive the session through the
 * binder, and each binder call logs and records any exception to Crashlytics and then ends the
 * process. onUnbind stops the service unless tracking is running or paused, and onDestroy cancels
 * the timer, tears down the session and removes the notification.
 */
package com.telrarel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telrarel.ITrackerSession;
import com.telrarel.database.DataManager;
import com.telrarel.models.TrackedActivity;
import com.telrarel.session.TrackerSession;
import com.telrarel.session.TrackerStateName;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerSessionService extends Service {

    private LocationManager locationManager;
    private TrackerSession session;
    /**
     * Set by onBind and onRebind and cleared by onUnbind; sendEventToApp drops events while it is
     * false.
     */
    private boolean mBound;

    private TrackerNotificationManager trackerNotificationManager;

    private Timer activeTimer;

    private PowerManager powerManager;

    /**
     * Each method forwards to the session and returns the state name where there is one. On any
     * exception, every method logs it, records it to Crashlytics, and then calls System.exit(1),
     * so the process ends instead of returning an error to the client.
     */
    private final ITrackerSession.Stub binder = new ITrackerSession.Stub() {

        @Override
        public String start() {
            try {
                TrackerStateName currentState = session.start();
                return currentState.name();
            } catch (Exception e) {
                Log.e("zenlador-tracker", "start dying due to exception", e);
                FirebaseCrashlytics.getInstance().recordException(e);

                System.exit(1);
                throw e;
            }

        }

        @Override
        public String resume() {
            try {
                TrackerStateName currentState = session.resume();
                return currentState.name();
            } catch (Exception e) {
                Log.e("zenlador-tracker", "resume dying due to exception", e);
                FirebaseCrashlytics.getInstance().recordException(e);

                System.exit(1);
                throw e;
            }

        }

        @Override
        public String pause() {
            try {
                TrackerStateName currentState = session.pause();
                return currentState.name();
            } catch (Exception e) {
                Log.e("zenlador-tracker", "pause dying due to exception", e);
                FirebaseCrashlytics.getInstance().recordException(e);

                System.exit(1);
                throw e;
            }

        }

        @Override
        public String finish() {
            try {
                TrackerStateName currentState = session.finish();
                return currentState.name();
            } catch (Exception e) {
                Log.e("zenlador-tracker", "finish dying due to exception", e);
                FirebaseCrashlytics.getInstance().recordException(e);

                System.exit(1);
                throw e;
            }

        }

        @Override
        public String getState() {
            try {
                TrackerStateName currentState = session.getState();
                return currentState.name();
            } catch (Exception e) {
                Log.e("zenlador-tracker", "getState dying due to exception", e);
                FirebaseCrashlytics.getInstance().recordException(e);

                System.exit(1);
                throw e;
            }

        }

        @Override
        public void configUpdated() {
            try {
                // The activity is re-read by id from the database, so changes saved to the config
                // elsewhere show up in the notification.
                updateNotification(session.getActivityId());
            } catch (Exception e) {
                Log.e("zenlador-tracker", "configUpdated dying due to exception", e);
                FirebaseCrashlytics.getInstance().recordException(e);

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
                FirebaseCrashlytics.getInstance().recordException(e);

                System.exit(1);
                throw e;
            }

        }


        @Override
        public void onLocationPermissionChange(boolean locationPermissionStatus) {
            try {
                session.onLocationPermissionChange(locationPermissionStatus);
            } catch (Exception e) {
                Log.e("zenlador-tracker", "onLocationPermissionChange dying due to exception", e);
                FirebaseCrashlytics.getInstance().recordException(e);

                System.exit(1);
                throw e;
            }

        }

        @Override
        public void onLocationServicesEnabledChange(boolean enabled) {
            try {
                session.onLocationServicesEnabledChange(enabled);
            } catch (Exception e) {
                Log.e("zenlador-tracker", "onLocationServicesEnabledChange dying due to exception", e);
                FirebaseCrashlytics.getInstance().recordException(e);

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
                FirebaseCrashlytics.getInstance().recordException(e);

                System.exit(1);
                throw e;
            }
        }

    };

    // Basic Connection

    @Override
    public void onCreate()
    {
        super.onCreate();
        FirebaseApp.initializeApp(this);

        // session is only assigned here and only cleared in onDestroy, so a non-null value means
        // onCreate ran twice on the same instance.
        if (session != null) {
            throw new RuntimeException("TrackerSessionService onCreate called multiple times?");
        }

        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // This must be built before onStartCommand runs, because startRunningInForeground asks it
        // for the recorder notification.
        this.trackerNotificationManager = new TrackerNotificationManager(this);
        this.powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

        session = new TrackerSession(this, locationManager);

        // The user id comes from the session's stored config, so every later Crashlytics report is
        // tagged with it.
        String userID = session.getActivity().getConfig().getUserID();

        FirebaseCrashlytics.getInstance().setUserId(userID);

        // Each exception is handed on to the handler this one replaces.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is replaced for all threads in the process, not only for this
        // service.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
                JSONObject data = new JSONObject();
                try {
                    data.put("thrown_error", e.toString());
                } catch (Exception err) {
                    throw new RuntimeException(err);
                }
                if (previousHandler != null) {
                    previousHandler.uncaughtException(t, e);
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Intent may be null here, because a START_STICKY service that the system recreates is
        // restarted with a null intent; both reads of intent are guarded for that.
        JSONObject data = new JSONObject();
        try {
            data.put("intended", intent != null ? "yes" : "no");
            data.put("sessionState", session.getState());
            data.put("flag", flags);
            data.put("action", intent != null ? intent.getAction() : "not present");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // startForeground runs on every start command, and scheduleTimer replaces any running
        // timer, so repeated starts leave one foreground notification and one timer.
        this.startRunningInForeground();
        this.scheduleTimer();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled first so its task cannot run after the session is gone.
        if (this.activeTimer != null) {
            this.activeTimer.cancel();
            this.activeTimer = null;
        }

        // The state is captured before session.onDestroy and the nulling, because
        // stopRunningInForeground needs it afterwards.
        TrackerStateName previousState = session.getState();

        session.onDestroy();
        session = null;

        this.stopRunningInForeground(previousState);
        super.onDestroy();
    }


    private void scheduleTimer() {
        // Cancelling the old timer keeps repeated onStartCommand calls from stacking timers. The
        // new one runs immediately and then every 60,000 ms.
        if (this.activeTimer != null) {
            this.activeTimer.cancel();
            this.activeTimer = null;
        }
        this.activeTimer = new Timer();
        this.activeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                JSONObject data = new JSONObject();
                if (powerManager != null) {
                    try {
                        // Each power query is guarded by the API level it needs: location
                        // power-save mode from P, and idle and battery-optimisation status from M.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            data.put("PowerManager.LOCATION_MODE", powerManager.getLocationPowerSaveMode());
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            data.put("isDeviceIdleMode", powerManager.isDeviceIdleMode());
                            data.put("isIgnoringBatteryOptimizations", powerManager.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName()));
                        }
                        data.put("isPowerSaveMode", powerManager.isPowerSaveMode());
                        data.put("isWakeLockLevelSupported", powerManager.isWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }, 0, 60000);  // 60000 milli seconds
    }


    @Override
    public IBinder onBind(Intent intent) {
        mBound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBound = false;
        // The service stops itself only when no client is bound and the session is not started or
        // paused; in those cases it stays alive as a foreground service.
        if (!isTrackingStarted()) {
            stopSelf();
        }
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }


    // Called when clients bind again after onUnbind returned true
    @Override
    public void onRebind(Intent intent)
    {
        mBound = true;
    }

    private void stopRunningInForeground(TrackerStateName previousState)
    {
        JSONObject data = new JSONObject();
        try {
            data.put("CurrentState", previousState.name());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Passing true also removes the recorder notification.
        this.stopForeground(true);
    }


    private void startRunningInForeground()
    {
        startForeground(TrackerNotificationManager.NOTIFICATION_ID_RECORDER, trackerNotificationManager.getRecorderNotification(session.getActivity()));
    }


    public void updateNotification(String activityId)
    {
        // The stored activity is used rather than the session's in-memory one, so the notification
        // reflects what is in the database.
        DataManager dm = DataManager.getInstance(this);
        TrackedActivity activity = dm.getActivity(activityId);

        trackerNotificationManager.updateNotification(activity);
    }

    public void sendEventToApp(String type, HashMap data) {
        // Without a bound client, the event is dropped rather than queued.
        if (!mBound) {
            return;
        }
        TrackerSessionEvent event = new TrackerSessionEvent(type, data);
        Intent intent = event.createIntent();
        // setPackage limits the broadcast to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private boolean isTrackingStarted() {
        // Started and every paused variant count as tracking; Prepared, and any other state, does
        // not. Because onUnbind calls this, session must not be null at that point.
        return session.getState().equals(TrackerStateName.Started) ||
            session.getState().equals(TrackerStateName.Paused) ||
            session.getState().equals(TrackerStateName.ForcePaused) ||
            session.getState().equals(TrackerStateName.AutoPaused);
    }
}
