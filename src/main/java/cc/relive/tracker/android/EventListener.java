package cc.relive.tracker.android;

import java.util.Map;

/**
 * Receives the tracker's events; null params mean there is no session.
 */
public interface EventListener {
    void onEvent(String event, Map<String, Object> params);
}
