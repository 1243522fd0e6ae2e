// Stand-in for the UXCam SDK (not served here), an analytics service: it records what the app tells it (consent,
// recording state, identity, properties, events, screens, occlusions, sessions and pending uploads) and answers
// from that. Nothing is recorded from the screen and nothing is sent anywhere; a session that ends waits as a
// pending upload until it is uploaded or deleted.
package com.uxcam;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * All SDK state sits in static fields behind the class lock, and reset() restores the start
 * values. startWithConfiguration counts any non-blank app key as verified. It opens a session only
 * when the user is opted in overall and none exists, then tells the one listener the outcome at
 * once; a later addVerificationListener replaces the earlier one. Session properties, events and
 * screens are dropped while no session exists. isRecording needs a session, no pause and overall
 * opt-in; the video and schematic opt-ins, hideGestures and every config flag but appKey and
 * occlusions change nothing. state() hands back copies and a count of occluded views.
 */
public final class UXCam {
    public interface OnVerificationListener {
        void onVerificationSuccess();

        void onVerificationFailed(String errorMessage);
    }

    /** One recorded session. */
    public static final class Session {
        public final String id = UUID.randomUUID().toString();
        public final Map<String, String> properties = new LinkedHashMap<>();
        public final List<Map<String, Object>> events = new ArrayList<>();
        public final List<String> screens = new ArrayList<>();
    }

    private static UXConfig config;
    private static OnVerificationListener verificationListener;
    private static boolean optInOverall = true;
    private static boolean optInVideo = true;
    private static boolean optInSchematic = true;
    private static boolean paused;
    private static Session session;
    private static String userIdentity;
    private static final Map<String, String> userProperties = new LinkedHashMap<>();
    private static boolean occludeAllTextFields;
    private static boolean sensitiveScreen;
    private static final Set<View> occludedViews = new LinkedHashSet<>();
    private static final Set<UXCamOcclusion> occlusions = new LinkedHashSet<>();
    private static final List<Session> pending = new ArrayList<>();
    private static final List<Session> uploaded = new ArrayList<>();
    private static long shortBreakMillis;

    private UXCam() {
    }

    /** Forgets everything, as a new process of the app starts the SDK afresh. */
    public static synchronized void reset() {
        config = null;
        verificationListener = null;
        optInOverall = optInVideo = optInSchematic = true;
        paused = sensitiveScreen = occludeAllTextFields = false;
        session = null;
        userIdentity = null;
        userProperties.clear();
        occludedViews.clear();
        occlusions.clear();
        pending.clear();
        uploaded.clear();
        shortBreakMillis = 0;
    }

    public static synchronized void addVerificationListener(OnVerificationListener listener) {
        verificationListener = listener;
    }

    public static synchronized void startWithConfiguration(UXConfig configuration) {
        config = configuration;
        occlusions.addAll(configuration.occlusions);
        boolean verified = configuration.appKey != null && !configuration.appKey.trim().isEmpty();
        if (verified && optInOverall && session == null) {
            session = new Session();
        }
        if (verificationListener != null) {
            if (verified) {
                verificationListener.onVerificationSuccess();
            } else {
                verificationListener.onVerificationFailed("Invalid app key");
            }
        }
    }

    public static synchronized boolean optInOverallStatus() { return optInOverall; }
    public static synchronized boolean optInVideoRecordingStatus() { return optInVideo; }
    public static synchronized boolean optInSchematicRecordingStatus() { return optInSchematic; }
    public static synchronized void optIntoVideoRecording() { optInVideo = true; }
    public static synchronized void optOutOfVideoRecording() { optInVideo = false; }
    public static synchronized void optIntoSchematicRecordings() { optInSchematic = true; }
    public static synchronized void optOutOfSchematicRecordings() { optInSchematic = false; }
    public static synchronized void optInOverall() { optInOverall = true; }

    /** Opting out ends recording: the current session is dropped. */
    public static synchronized void optOutOverall() {
        optInOverall = false;
        session = null;
    }

    public static synchronized boolean isRecording() {
        return session != null && !paused && optInOverall;
    }

    public static synchronized void pauseScreenRecording() { paused = true; }
    public static synchronized void resumeScreenRecording() { paused = false; }

    public static synchronized void setUserIdentity(String identity) { userIdentity = identity; }
    public static synchronized void setUserProperty(String key, String value) { userProperties.put(key, value); }

    public static synchronized void setSessionProperty(String key, String value) {
        if (session != null) session.properties.put(key, value);
    }

    public static synchronized void logEvent(String name) {
        logEvent(name, new HashMap<>());
    }

    public static synchronized void logEvent(String name, Map<String, Object> properties) {
        if (session == null) return;
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("name", name);
        event.put("properties", properties);
        session.events.add(event);
    }

    public static synchronized void tagScreenName(String name) {
        if (session != null) session.screens.add(name);
    }

    public static synchronized void occludeAllTextFields(boolean enabled) { occludeAllTextFields = enabled; }

    public static synchronized void occludeSensitiveScreen(boolean occlusionStatus, boolean hideGestures) {
        sensitiveScreen = occlusionStatus;
    }

    public static synchronized void occludeSensitiveView(View view, boolean hideGestures) { occludedViews.add(view); }
    public static synchronized void unOccludeSensitiveView(View view) { occludedViews.remove(view); }
    public static synchronized void applyOcclusion(UXCamOcclusion occlusion) { occlusions.add(occlusion); }
    public static synchronized void removeOcclusion(UXCamOcclusion occlusion) { occlusions.remove(occlusion); }

    public static synchronized void cancelCurrentSession() {
        session = null;
    }

    /** The current session ends and waits for upload; a new one starts. */
    public static synchronized void startNewSession() {
        if (session != null) pending.add(session);
        session = config != null && optInOverall ? new Session() : null;
    }

    public static synchronized void stopSessionAndUploadData() {
        if (session != null) uploaded.add(session);
        session = null;
    }

    public static synchronized String urlForCurrentUser() {
        if (config == null) return null;
        return "uxcam-standin://" + config.appKey + "/user/" + (userIdentity != null ? userIdentity : "anonymous");
    }

    public static synchronized String urlForCurrentSession() {
        if (config == null || session == null) return null;
        return "uxcam-standin://" + config.appKey + "/session/" + session.id;
    }

    public static synchronized void allowShortBreakForAnotherApp(boolean allow) { shortBreakMillis = allow ? 180_000L : 0; }
    public static synchronized void allowShortBreakForAnotherApp(long millis) { shortBreakMillis = millis; }

    public static synchronized int pendingSessionCount() { return pending.size(); }

    public static synchronized void uploadPendingSession() {
        uploaded.addAll(pending);
        pending.clear();
    }

    public static synchronized void deletePendingUploads() { pending.clear(); }

    /** What the SDK holds now. */
    public static synchronized Map<String, Object> state() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("appKey", config != null ? config.appKey : null);
        state.put("recording", isRecording());
        state.put("userIdentity", userIdentity);
        state.put("userProperties", new LinkedHashMap<>(userProperties));
        state.put("sessionProperties", session != null ? new LinkedHashMap<>(session.properties) : null);
        state.put("events", session != null ? new ArrayList<>(session.events) : null);
        state.put("screens", session != null ? new ArrayList<>(session.screens) : null);
        state.put("occludeAllTextFields", occludeAllTextFields);
        state.put("sensitiveScreen", sensitiveScreen);
        state.put("occludedViews", occludedViews.size());
        List<String> occlusionTypes = new ArrayList<>();
        for (UXCamOcclusion occlusion : occlusions) occlusionTypes.add(occlusion.type);
        state.put("occlusions", occlusionTypes);
        state.put("uploadedSessions", uploaded.size());
        state.put("shortBreakMillis", shortBreakMillis);
        return state;
    }
}
