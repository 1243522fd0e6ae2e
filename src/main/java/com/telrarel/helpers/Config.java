/*
 * Holds the tracker settings as a string-keyed map. The map starts from defaultConfig and is
 * overlaid with JSON stored in the database. setConfig checks a React Native update against the
 * types of the defaults, merges it, drops keys not in defaultConfig, saves the result through
 * DataManager, and reports whether any value changed. The getters cast stored values to the type
 * their default has.
 */
package com.telrarel.helpers;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.telrarel.database.DataManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Config {
    /**
     * These key strings are also the JSON keys of the stored config, so renaming one stops stored
     * values from matching.
     */
    final public static String user_id_key = "user_id";
    final public static String test_tracker_google_fused_location_key = "test_tracker_google_fused_location";
    final public static String auto_pause_interval_seconds_key = "auto_pause_interval_seconds";

    final public static String translated_activity_type_key = "translated_activity_type";
    final public static String translated_notification_started_key = "translated_notification_started";
    final public static String translated_notification_paused_key = "translated_notification_paused";
    final public static String translated_notification_auto_paused_key = "translated_notification_auto_paused";

    // Default settings. !!YOU MUST ADD ANY NEW SETTING HERE!!
    final public static Map<String, Object> defaultConfig = new HashMap<String, Object>()
    {
        {
            // getUserID reports this empty string as null.
            put(user_id_key, ""); // Not really optional, should give some fake/development default
            // The default is an Integer, but values set later arrive as Double. typeCheck only
            // demands a Number, and the getter reads through Number.
            put(auto_pause_interval_seconds_key, 0); // 0 means autopause is off
            put(test_tracker_google_fused_location_key, false);
            put(translated_activity_type_key, "cycling");
            put(translated_notification_started_key, "Zenlador is tracking your activity");
            put(translated_notification_paused_key, "Zenlador has paused your activity");
            put(translated_notification_auto_paused_key, "Zenlador has auto paused your activity");
        }
    };

    /**
     * The live merged settings, changed in place by setConfig.
     */
    private Map<String, Object> config;

    /**
     * Config constructor. Initialized config object will be set as default config object merged with config passed in from the database.
     * @param rawConfig String-ified JSON object to be used as default config merge
     */
    public Config(String rawConfig) {
        try {
            // Copy the defaults so the shared static map is never changed.
            config = new HashMap<String, Object>(defaultConfig);

            // Stored values override the defaults. Stored keys unknown to defaultConfig stay in
            // the map until the next setConfig prunes them.
            if(rawConfig != null)
                config.putAll(MapUtil.toMap(new JSONObject(rawConfig)));
        }
        catch (Exception e) {
            throw new RuntimeException("Error initializing config");
        }
    }

    /**
     * Produces the same JSON form that setConfig passes to DataManager.
     */
    public String toString() {
        return new JSONObject(this.config).toString();
    }

    public boolean setConfig(DataManager dataManager, String userId, ReadableMap updateMap) {
        // Runs before anything is changed, so an update with a wrong type throws and leaves config
        // untouched.
        typeCheck(updateMap);

        // Clone existing config object
        Map<String, Object> prevConfig = new HashMap<String, Object>(config);

        try {
            // Numbers arrive as Double. A ReadableMap Null becomes a null value with its key kept.
            Map<String, Object> newMap = MapUtil.toMap(updateMap);
            // typeCheck already rejects Null for known keys, so any null removed here sits under a
            // key that is pruned below anyway.
            newMap.values().removeAll(Collections.singleton(null));
            config.putAll(newMap);

            // Remove unused key/vals
            for (Iterator<String> it = config.keySet().iterator(); it.hasNext();) {
                // Pruning happens before the comparison and the save. Unknown keys from an update,
                // or from the stored JSON, neither count as a change nor persist.
                String key = it.next();
                if(!defaultConfig.containsKey(key)) {
                    it.remove();
                }
            }

            // For example, a previous value of Integer 0 and an update of Double 0.0 compare as
            // equal, so this returns false.
            boolean didChangeTrackingSettings = !configMapEqual(config, prevConfig);
            // The config is saved even when nothing changed.
            dataManager.setConfig(userId, new JSONObject(config).toString());
            
            return didChangeTrackingSettings;
        } catch (Exception e) {
            throw new RuntimeException("Error saving config values.", e);
        }
    }

    public boolean  getTest_tracker_google_fused_location() {
        return (boolean)config.get(test_tracker_google_fused_location_key);
    }

    /**
     * The empty-string default marks the user id as not set.
     */
    public String getUserID() {
        if(config.get(user_id_key).equals(""))
            return null;
        else
            return (String)config.get(user_id_key);
    }

    /**
     * intValue truncates, so 2.9 becomes 2.
     */
    public int getAutoPauseIntervalSeconds() {
        // Values set from React Native arrive as Double, defaults as Integer
        return ((Number)config.get(auto_pause_interval_seconds_key)).intValue();
    }

    public String getTranslatedActivityType() {
        return (String)config.get(translated_activity_type_key);
    }

    public String getTranslatedNotificationStarted() {
        return (String)config.get(translated_notification_started_key);
    }

    public String getTranslatedNotificationPaused() {
        return (String)config.get(translated_notification_paused_key);
    }

    public String getTranslatedNotificationAutoPaused() {
        return (String)config.get(translated_notification_auto_paused_key);
    }

    /**
     * The check goes one way: only the keys of first are visited. A key present only in second
     * does not make the maps unequal.
     */
    private boolean configMapEqual(Map<String, Object> first, Map<String, Object> second) {
        for (Map.Entry<String, Object> entry : first.entrySet()) {
            var firstValue = entry.getValue();
            if (!second.containsKey(entry.getKey()))
                return false;

            var secondValue = second.get(entry.getKey());            
            
            // Numbers are compared through their string forms parsed as Double. Integer 30 gives
            // "30" and Double 30.0 gives "30.0", and both parse to 30.0, which counts as equal.
            if (firstValue instanceof Integer || firstValue instanceof Double) {
                var val1 = Double.valueOf(firstValue.toString());
                var val2 = Double.valueOf(secondValue.toString());
                if(val2.compareTo(val1) != 0)
                    return false;
            }
            else if (!firstValue.equals(secondValue))
                return false;
        }

        return true;
    }

    /**
     * Only keys that appear in both the update and defaultConfig are checked. Missing keys are
     * allowed, and unknown keys are left for setConfig to prune.
     */
    private void typeCheck(ReadableMap map) {
        for (Map.Entry<String, Object> entry : defaultConfig.entrySet()) {
            var defaultValue = entry.getValue();
            if(map.hasKey(entry.getKey()) && defaultValue != null)
            {
                boolean incorrectType = true;
                // A Null value for a known key never matches any expected type, so it throws.
                ReadableType newValueType = map.getType(entry.getKey());
                // All current defaults are Boolean, String or Integer, so the unsupported-type
                // branch only triggers if a new default of another type is added.
                if (defaultValue instanceof Boolean)
                    incorrectType = newValueType != ReadableType.Boolean;
                else if(defaultValue instanceof String)
                    incorrectType = newValueType != ReadableType.String;
                else if (defaultValue instanceof Integer || defaultValue instanceof Double)
                    incorrectType = newValueType != ReadableType.Number;
                else
                    throw new RuntimeException("Unsupported type in default config: " + defaultValue);
                
                // The message includes the whole update map.
                if (incorrectType)
                    throw new RuntimeException("Incompatible types in provided config: " + map);
            }
        }
    }
}
