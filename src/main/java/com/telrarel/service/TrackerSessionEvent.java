/*
 * Carries a typed event from the tracking service to the app, either as a broadcast Intent or as a
 * React Native WritableMap. The service builds one from a type string and a loosely typed HashMap.
 * createIntent wraps the whole object as a Serializable extra under a fixed action, and
 * getWritableMap converts the payload for the React Native bridge.
 */
package com.telrarel.service;

import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.telrarel.helpers.MapUtil;
import com.telrarel.navigation.RouteProgress;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerSessionEvent implements Serializable {
    public static String INTENT_IDENTIFIER = "relive-service-event";
    public static String INTENT_MAP_KEY = "relive-service-data";

    /**
     * Values are limited to the types getWritableMap handles, and they must be Serializable,
     * because the whole event is written into an Intent extra.
     */
    private HashMap<String, Object> data;
    private String type;

    TrackerSessionEvent(String type, HashMap data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return this.type;
    }

    /**
     * WritableMap has no long or float type, so Float and Long values are widened to double; for
     * example, Long 1500 becomes 1500.0. An Integer, or any other unlisted type, reaches the final
     * else and throws.
     */
    public WritableMap getWritableMap() {
        WritableMap map = Arguments.createMap();

        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getValue() instanceof Double) {
                map.putDouble(entry.getKey(), (double)entry.getValue());
            } else if (entry.getValue() instanceof String) {
                map.putString(entry.getKey(), (String)entry.getValue());
            } else if (entry.getValue() instanceof Boolean) {
                map.putBoolean(entry.getKey(), (boolean)entry.getValue());
            } else if (entry.getValue() instanceof Float) {
                map.putDouble(entry.getKey(), (double)((Float)entry.getValue()).doubleValue());
            } else if (entry.getValue() instanceof Long) {
                map.putDouble(entry.getKey(), (double)((Long)entry.getValue()).doubleValue());
            } else if (entry.getValue() == null) {
                map.putNull(entry.getKey());
            } else if (entry.getValue() instanceof RouteProgress) {
                // A RouteProgress is converted through JSON into a nested map; a JSONException
                // from that conversion is rethrown unchecked.
                JSONObject json = ((RouteProgress)entry.getValue()).toJSONObject();
                try {
                    map.putMap(entry.getKey(), MapUtil.convertJsonToWritableMap(json));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            } else {
                throw new RuntimeException("Unexpected argument type in TrackerSessionEvent");
            }
        }

        return map;
    }

    public Intent createIntent() {
        Intent intent = new Intent(INTENT_IDENTIFIER);
        // The event itself is the extra, so the receiver reads it back with the INTENT_MAP_KEY key
        // and gets both the type and the data.
        intent.putExtra(INTENT_MAP_KEY, this);

        return intent;
    }
}
