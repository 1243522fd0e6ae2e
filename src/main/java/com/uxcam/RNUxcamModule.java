/*
 * Bridges JavaScript calls to the UXCam SDK. Most methods pass their arguments straight to the
 * matching static UXCam call; a few first convert React Native types: occlusion maps, view tags,
 * numbers and nullable URLs. startWithConfiguration and the applyOcclusion/removeOcclusion pair
 * share occlusion() to turn a map into a UXCamOcclusion. View tags are resolved to Views on the UI
 * thread. startWithConfiguration registers a verification listener before it starts the SDK, and
 * that listener's events are dropped while listenerCount, kept by addListener and removeListeners,
 * is zero.
 */
package com.uxcam;

import android.view.View;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.UIManagerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The RNUxcam module: each call is handed to the UXCam SDK, with maps read from ReadableMap, views found by their
 * React tag and milliseconds as long.
 */
public class RNUxcamModule extends NativeRNUxcamSpec {
    /**
     * The name JavaScript subscribes to for verification results; the payload holds success and,
     * on failure, error.
     */
    public static final String VERIFICATION_EVENT = "UXCam_Verification_Event";

    /**
     * Raised by addListener and lowered by removeListeners; sendVerificationEvent reads it so that
     * nothing is emitted when no JavaScript subscriber exists.
     */
    private int listenerCount = 0;

    public RNUxcamModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Builds a map with success and an optional error key and emits it through the device event
     * emitter; with zero listeners it returns before reaching the JS module.
     */
    private void sendVerificationEvent(boolean success, @Nullable String error) {
        if (listenerCount == 0) {
            return;
        }
        Map<String, Object> event = new HashMap<>();
        event.put("success", success);
        if (error != null) {
            event.put("error", error);
        }
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(VERIFICATION_EVENT, event);
    }

    /**
     * Reads an optional boolean where a missing key and an explicit null both give fallback, so
     * JavaScript may omit any flag; e.g. flag(map, "hideGestures", false) is false when
     * hideGestures is absent.
     */
    private static boolean flag(ReadableMap map, String key, boolean fallback) {
        return map.hasKey(key) && !map.isNull(key) ? map.getBoolean(key) : fallback;
    }

    /**
     * Converts one occlusion map. screens defaults to an empty list and blurRadius to 0 when
     * absent or null, both boolean flags default to false, and type is read directly with
     * getString.
     */
    private static UXCamOcclusion occlusion(ReadableMap map) {
        List<String> screens = new ArrayList<>();
        ReadableArray names = map.hasKey("screens") && !map.isNull("screens") ? map.getArray("screens") : null;
        // The null test sits in the loop condition, so a missing screens array leaves the list
        // empty instead of being dereferenced.
        for (int i = 0; names != null && i < names.size(); i++) {
            screens.add(names.getString(i));
        }
        int blurRadius = map.hasKey("blurRadius") && !map.isNull("blurRadius") ? map.getInt("blurRadius") : 0;
        return new UXCamOcclusion(map.getString("type"), screens, flag(map, "excludeMentionedScreens", false), flag(map, "hideGestures", false), blurRadius);
    }

    /**
     * Looks up the UI manager that owns the tag and asks it for the native View; JavaScript sends
     * the tag as a double, truncated to int, e.g. 42.0 becomes 42. Both callers run it on the UI
     * thread.
     */
    private View viewForTag(double tag) {
        return UIManagerHelper.getUIManagerForReactTag(getReactApplicationContext(), (int) tag).resolveView((int) tag);
    }

    @Override
    public void startWithConfiguration(ReadableMap configuration) {
        // Each entry of the optional occlusions array goes through occlusion(); an absent or null
        // array yields an empty list.
        List<UXCamOcclusion> occlusions = new ArrayList<>();
        ReadableArray list = configuration.hasKey("occlusions") && !configuration.isNull("occlusions") ? configuration.getArray("occlusions") : null;
        for (int i = 0; list != null && i < list.size(); i++) {
            occlusions.add(occlusion(list.getMap(i)));
        }
        // Builder defaults: multi-session recording, crash handling, automatic screen tagging and
        // advanced gesture recognition stay on unless set false, while improved screen capture
        // stays off unless set true. userAppKey is passed to the builder as read.
        UXConfig config = new UXConfig.Builder(configuration.getString("userAppKey"))
                .enableMultiSessionRecord(flag(configuration, "enableMultiSessionRecord", true))
                .enableCrashHandling(flag(configuration, "enableCrashHandling", true))
                .enableAutomaticScreenNameTagging(flag(configuration, "enableAutomaticScreenNameTagging", true))
                .enableAdvancedGestureRecognition(flag(configuration, "enableAdvancedGestureRecognition", true))
                .enableImprovedScreenCapture(flag(configuration, "enableImprovedScreenCapture", false))
                .occlusions(occlusions)
                .build();
        // Registered before the SDK is started, so a verification result from this start already
        // has a listener to report to.
        UXCam.addVerificationListener(new UXCam.OnVerificationListener() {
            @Override
            public void onVerificationSuccess() {
                sendVerificationEvent(true, null);
            }

            @Override
            public void onVerificationFailed(String errorMessage) {
                sendVerificationEvent(false, errorMessage);
            }
        });
        UXCam.startWithConfiguration(config);
    }

    @Override
    public boolean optInOverallStatus() {
        return UXCam.optInOverallStatus();
    }

    @Override
    public boolean optInVideoRecordingStatus() {
        return UXCam.optInVideoRecordingStatus();
    }

    @Override
    public boolean optInSchematicRecordingStatus() {
        return UXCam.optInSchematicRecordingStatus();
    }

    @Override
    public void optIntoVideoRecording() {
        UXCam.optIntoVideoRecording();
    }

    @Override
    public void optOutOfVideoRecording() {
        UXCam.optOutOfVideoRecording();
    }

    @Override
    public void optIntoSchematicRecordings() {
        UXCam.optIntoSchematicRecordings();
    }

    @Override
    public void optOutOfSchematicRecordings() {
        UXCam.optOutOfSchematicRecordings();
    }

    @Override
    public void optInOverall() {
        UXCam.optInOverall();
    }

    @Override
    public void optOutOverall() {
        UXCam.optOutOverall();
    }

    @Override
    public boolean isRecording() {
        return UXCam.isRecording();
    }

    @Override
    public void pauseScreenRecording() {
        UXCam.pauseScreenRecording();
    }

    @Override
    public void resumeScreenRecording() {
        UXCam.resumeScreenRecording();
    }

    @Override
    public void setUserProperty(String key, String value) {
        UXCam.setUserProperty(key, value);
    }

    @Override
    public void setSessionProperty(String key, String value) {
        UXCam.setSessionProperty(key, value);
    }

    @Override
    public void setUserIdentity(String userIdentity) {
        UXCam.setUserIdentity(userIdentity);
    }

    /**
     * Without properties the one-argument logEvent is used; otherwise toHashMap flattens the map
     * into plain Java values for the SDK.
     */
    @Override
    public void logEvent(String eventName, @Nullable ReadableMap properties) {
        if (properties == null) {
            UXCam.logEvent(eventName);
        } else {
            UXCam.logEvent(eventName, properties.toHashMap());
        }
    }

    @Override
    public void tagScreenName(String screenName) {
        UXCam.tagScreenName(screenName);
    }

    @Override
    public void occludeAllTextFields(boolean enabled) {
        UXCam.occludeAllTextFields(enabled);
    }

    @Override
    public void occludeSensitiveScreen(boolean occlusionStatus, boolean isImmediate) {
        UXCam.occludeSensitiveScreen(occlusionStatus, isImmediate);
    }

    /**
     * Tag lookup and the SDK call both run on the UI thread, where React views are resolved.
     * continueRecording is inverted for the SDK's second argument, so true passes false.
     */
    @Override
    public void occludeSensitiveView(double value, boolean continueRecording) {
        UiThreadUtil.runOnUiThread(() -> UXCam.occludeSensitiveView(viewForTag(value), !continueRecording));
    }

    @Override
    public void unOccludeSensitiveView(double value) {
        // Posted to the UI thread for the same reason as occludeSensitiveView, because viewForTag
        // must run there.
        UiThreadUtil.runOnUiThread(() -> UXCam.unOccludeSensitiveView(viewForTag(value)));
    }

    @Override
    public void applyOcclusion(ReadableMap occlusionData) {
        UXCam.applyOcclusion(occlusion(occlusionData));
    }

    /**
     * Removal receives a new UXCamOcclusion built from occlusionData, not the instance that
     * applyOcclusion passed on.
     */
    @Override
    public void removeOcclusion(ReadableMap occlusionData) {
        UXCam.removeOcclusion(occlusion(occlusionData));
    }

    @Override
    public void cancelCurrentSession() {
        UXCam.cancelCurrentSession();
    }

    @Override
    public void startNewSession() {
        UXCam.startNewSession();
    }

    @Override
    public void stopSessionAndUploadData() {
        UXCam.stopSessionAndUploadData();
    }

    /**
     * Both URL getters share resolveUrl, so a null from the SDK rejects with code no_url instead
     * of resolving to null.
     */
    @Override
    public void urlForCurrentUser(Promise promise) {
        resolveUrl(UXCam.urlForCurrentUser(), promise);
    }

    @Override
    public void urlForCurrentSession(Promise promise) {
        resolveUrl(UXCam.urlForCurrentSession(), promise);
    }

    private static void resolveUrl(@Nullable String url, Promise promise) {
        if (url == null) {
            promise.reject("no_url", "UXCam has no URL yet: it was not started, or no session is recording");
        } else {
            promise.resolve(url);
        }
    }

    @Override
    public void allowShortBreakForAnotherApp(boolean allowShortBreakForAnotherApp) {
        UXCam.allowShortBreakForAnotherApp(allowShortBreakForAnotherApp);
    }

    @Override
    public void allowShortBreakForAnotherAppInMillis(double ms) {
        // The double from JavaScript is cast to long milliseconds, dropping any fraction, e.g.
        // 1500.9 becomes 1500; it calls the same SDK method as the boolean variant, with a long
        // argument.
        UXCam.allowShortBreakForAnotherApp((long) ms);
    }

    @Override
    public void addListener(String eventName) {
        // eventName is ignored, so a subscription to any event counts toward the verification
        // gate.
        listenerCount++;
    }

    @Override
    public void removeListeners(double count) {
        // count arrives as a double and is truncated, and the result is clamped at zero; e.g. 1
        // listener minus 3 gives 0, not -2, so a single later addListener opens the gate again.
        listenerCount = Math.max(0, listenerCount - (int) count);
    }

    @Override
    public double pendingSessionCount() {
        // The SDK's count is returned as a double, as the overridden method's return type
        // requires.
        return UXCam.pendingSessionCount();
    }

    @Override
    public void uploadPendingSession() {
        UXCam.uploadPendingSession();
    }

    @Override
    public void deletePendingUploads() {
        UXCam.deletePendingUploads();
    }
}
