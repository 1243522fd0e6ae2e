/*
 * Carries a named event and its data map from the tracking service to the app. createIntent puts
 * the whole object, serialized, into a broadcast intent under a fixed action and extra key, so
 * every value in the map must be serializable.
 */
package cc.relive.tracker.android.service;

import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;

public class TrackerSessionEvent implements Serializable {
    public static String INTENT_IDENTIFIER = "relive-service-event";
    public static String INTENT_MAP_KEY = "relive-service-data";

    private final String type;
    private final HashMap<String, Object> data;

    public TrackerSessionEvent(String type, HashMap data) {
        this.type = type;
        this.data = data;
    }

    public Intent createIntent() {
        Intent intent = new Intent(INTENT_IDENTIFIER);
        intent.putExtra(INTENT_MAP_KEY, this);

        return intent;
    }

    public HashMap<String, Object> getData() {
        return this.data;
    }

    public String getType() {
        return this.type;
    }

}
