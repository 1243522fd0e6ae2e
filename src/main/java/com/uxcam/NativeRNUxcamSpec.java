/*
 * Declares the Java interface of the RNUxcam React Native module as an abstract class that both
 * the bridge (through @ReactMethod on a ReactContextBaseJavaModule) and the TurboModule system can
 * load. Calls from JavaScript reach a concrete subclass's overrides of these methods. Methods
 * marked as blocking synchronous hand their value straight back to the JavaScript thread. The
 * others return nothing, or answer later through a Promise.
 */
package com.uxcam;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Abstract spec of the RNUxcam native module; the concrete module implements these methods.
public abstract class NativeRNUxcamSpec extends ReactContextBaseJavaModule implements TurboModule {

    /**
     * JavaScript looks the module up by this exact string, so changing it breaks every call from
     * the JavaScript side.
     */
    public static final String NAME = "RNUxcam";

    public NativeRNUxcamSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Returns the shared constant so that registration and lookup always agree on one name.
     */
    @Override
    @Nonnull
    public String getName() {
        return NAME;
    }

    /**
     * Blocking synchronous methods stall the JavaScript thread until they return, so overrides
     * should answer quickly.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract boolean optInOverallStatus();

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract boolean optInVideoRecordingStatus();

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract boolean optInSchematicRecordingStatus();

    @ReactMethod
    public abstract void optIntoVideoRecording();

    @ReactMethod
    public abstract void optOutOfVideoRecording();

    @ReactMethod
    public abstract void optIntoSchematicRecordings();

    @ReactMethod
    public abstract void optOutOfSchematicRecordings();

    @ReactMethod
    public abstract void optInOverall();

    @ReactMethod
    public abstract void optOutOverall();

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract boolean isRecording();

    @ReactMethod
    public abstract void pauseScreenRecording();

    @ReactMethod
    public abstract void resumeScreenRecording();

    @ReactMethod
    public abstract void setUserProperty(String key, String value);

    @ReactMethod
    public abstract void setSessionProperty(String key, String value);

    @ReactMethod
    public abstract void setUserIdentity(String userIdentity);

    /**
     * The properties map may be null when JavaScript sends an event with no properties.
     */
    @ReactMethod
    public abstract void logEvent(String eventName, @Nullable ReadableMap properties);

    @ReactMethod
    public abstract void tagScreenName(String screenName);

    @ReactMethod
    public abstract void occludeAllTextFields(boolean enabled);

    @ReactMethod
    public abstract void occludeSensitiveScreen(boolean occlusionStatus, boolean isImmediate);

    /**
     * JavaScript numbers cross the bridge as double, which is why numeric arguments here and below
     * are declared double rather than int or long.
     */
    @ReactMethod
    public abstract void occludeSensitiveView(double value, boolean continueRecording);

    @ReactMethod
    public abstract void unOccludeSensitiveView(double value);

    @ReactMethod
    public abstract void applyOcclusion(ReadableMap occlusionData);

    @ReactMethod
    public abstract void removeOcclusion(ReadableMap occlusionData);

    @ReactMethod
    public abstract void cancelCurrentSession();

    @ReactMethod
    public abstract void startNewSession();

    @ReactMethod
    public abstract void stopSessionAndUploadData();

    /**
     * The result arrives asynchronously, so an override should resolve or reject the Promise
     * exactly once.
     */
    @ReactMethod
    public abstract void urlForCurrentUser(Promise promise);

    @ReactMethod
    public abstract void urlForCurrentSession(Promise promise);

    @ReactMethod
    public abstract void allowShortBreakForAnotherApp(boolean allowShortBreakForAnotherApp);

    @ReactMethod
    public abstract void allowShortBreakForAnotherAppInMillis(double ms);

    /**
     * React Native's NativeEventEmitter calls addListener and removeListeners as JavaScript
     * subscribes and unsubscribes.
     */
    @ReactMethod
    public abstract void addListener(String eventName);

    @ReactMethod
    public abstract void removeListeners(double count);

    @ReactMethod
    public abstract void startWithConfiguration(ReadableMap configuration);

    /**
     * The count is returned as a double because JavaScript has only one number type.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract double pendingSessionCount();

    @ReactMethod
    public abstract void uploadPendingSession();

    @ReactMethod
    public abstract void deletePendingUploads();

}
