/*
 * Starts, binds to and drives the tracker session service from an app component, forwarding each
 * call across the binder interface that the system hands over on connection. startAndBindService
 * both starts and binds the service, so it keeps running after an unbind until
 * stopAndUnbindService stops it. Callers that need the remote interface register load listeners,
 * which run once the connection arrives. The forwarders read mBound and remoteService, which
 * onServiceConnected and onServiceDisconnected keep in step.
 */
package com.telrarel;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.telrarel.service.TrackerSessionService;
import com.telrarel.session.TrackerStateName;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TrackerSessionServiceConnection implements ServiceConnection {

    /**
     * Binder proxy obtained in onServiceConnected; null before the first connection, after a
     * disconnect and after stopAndUnbindService.
     */
    private ITrackerSession remoteService;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or unbindService, so
     * it tracks a live connection rather than a requested one.
     */
    private boolean mBound;

    /** Set from bindService until unbindService: the binding stays registered while disconnected. */
    private boolean mBindRequested;

    private static final String LOGTAG = "TrackerSessionSC-java";

    /**
     * Used only by trackerServiceRunning; the lifecycle methods take their own Context argument.
     */
    private Context context;

    public static abstract class OnLoadListener {
        public abstract void onLoad(TrackerSessionServiceConnection sesh);
    }
    /**
     * Listeners waiting for a connection, kept in the order they were added.
     */
    private Queue<OnLoadListener> loadListeners = new LinkedList<>();

    public TrackerSessionServiceConnection(Context context) {
        super();
        this.context = context;
    }

    public void startAndBindService(Context context) {
        Log.d(LOGTAG, "startAndBindService called.");
        if (mBound) {
            throw new RuntimeException("bindService() called, but already bound to service");
        }
        Intent intent = new Intent(context, TrackerSessionService.class);
        // Starting before binding makes the service outlive this binding, so unbinding alone does
        // not destroy it.
        if (context.startService(intent) == null) {
            throw new RuntimeException("Service could not be started");
        }
        // BIND_ABOVE_CLIENT asks the system to treat the service as more important than the
        // binding app when reclaiming memory.
        if (!context.bindService(intent, this, Context.BIND_ABOVE_CLIENT)) {
            throw new RuntimeException("service could not be bound");
        }
        mBindRequested = true;
    }

    public void stopAndUnbindService(Context context) {
        Log.d(LOGTAG, "stopAndUnbindService() called.");
        try {
            String state = remoteService.getState();
            // Refuses to stop a session that is recording or auto-paused; any other state lets the
            // stop go ahead.
            if (state.equals(TrackerStateName.Started.name()) || state.equals(TrackerStateName.AutoPaused.name())) {
                throw new RuntimeException("stopService() called, but in Started or AutoPaused state.");
            }
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        // The system destroys a started service only once it is both unbound and stopped, so both
        // steps are needed here.
        unbindService(context);
        Intent intent = new Intent(context, TrackerSessionService.class);
        context.stopService(intent);
        remoteService = null;
    }

    public void unbindService(Context context) {
        Log.d(LOGTAG, "unbindService() called.");
        // A binding whose service disconnected, or has not connected yet, is still unbound here.
        if (!mBindRequested) {
            throw new RuntimeException("unbindService() called, but not (yet?) bound to service");
        }
        context.unbindService(this);
        mBound = false;
        mBindRequested = false;
    }

    public boolean isBound() {
        return this.mBound;
    }

    /**
     * Each forwarder wraps RemoteException in an unchecked exception, so callers see a failed
     * binder call as a crash rather than a checked error.
     */
    public void start() {
        try {
            remoteService.start();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public void pause() {
        try {
            remoteService.pause();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public void resume() {
        try {
            remoteService.resume();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public void finish() {
        try {
            remoteService.finish();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public void setNotificationContents(String contents) {
        try {
            remoteService.setNotificationContents(contents);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public String getActivityId() {
        try {
            return remoteService.getActivityId();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public String getState() {
        try {
            return remoteService.getState();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public void setAutoPauseInterval(final int msec) {
        try {
            remoteService.setAutoPauseInterval(msec);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public void onLocationPermissionChange(final boolean permitted) {
        // Unlike most forwarders, location changes that arrive while disconnected are dropped
        // instead of being sent.
        if (!mBound) { return; }
        try {
            remoteService.onLocationPermissionChange(permitted);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public void onLocationServicesEnabledChange(final boolean enabled) {
        if (!mBound) { return; }
        try {
            remoteService.onLocationServicesEnabledChange(enabled);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.i(LOGTAG, "Tracking service connected");
        mBound  = true;
        remoteService = ITrackerSession.Stub.asInterface(service);
        // poll removes each listener before calling it, so every queued listener runs once; a
        // later reconnect finds the queue empty unless new listeners were queued meanwhile.
        while (!loadListeners.isEmpty()) {
            loadListeners.poll().onLoad(this);
        }
    }

    public void addLoadListener(final OnLoadListener listener) {
        // Already connected, so the listener runs immediately on the caller's thread instead of
        // waiting in the queue.
        if (mBound) {
            listener.onLoad(this);
        } else {
            loadListeners.add(listener);
        }
    }

    public void onServiceDisconnected(ComponentName className) {
        Log.i(LOGTAG, "Tracking service disconnected");
        // The binding stays registered after a disconnect, so the system may call
        // onServiceConnected again when the service comes back.
        mBound = false;
        remoteService = null;
    }

    public boolean trackerServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will report; the loop
        // matches on the fully qualified class name.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

        if (services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                if (TrackerSessionService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        // Also reached when the system returns no list at all.
        return false;
    }

}
