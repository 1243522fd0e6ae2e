/*
 * Holds tracker settings in a map seeded from fixed defaults and overlaid with values parsed from
 * a JSON string, and exposes a typed getter per known key. setConfig checks incoming value types
 * against the defaults, merges the non-null values, and drops keys absent from the defaults. It
 * then stores the map as JSON through the DataManager for one activity and reports whether any
 * value changed. toString serialises the same map, so its output can be fed back into the
 * constructor.
 */
package cc.relive.tracker.android.helpers;

import cc.relive.tracker.android.database.DataManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Config {
    public static final String auto_pause_interval_seconds_key = "auto_pause_interval_seconds";
    public static final String test_tracker_google_fused_location_key = "test_tracker_google_fused_location";
    public static final String translated_activity_type_key = "translated_activity_type";
    public static final String translated_notification_started_key = "translated_notification_started";
    public static final String translated_notification_paused_key = "translated_notification_paused";
    public static final String translated_notification_auto_paused_key = "translated_notification_auto_paused";
    /**
     * Defines both the allowed keys and the expected type of each value; typeCheck reads the types
     * and setConfig prunes to these keys.
     */
    public static final Map<String, Object> defaultConfig = new HashMap<>() {{
        put(auto_pause_interval_seconds_key, 0);
        put(test_tracker_google_fused_location_key, false);
        put(translated_activity_type_key, "cycling");
        put(translated_notification_started_key, "Relive is tracking your activity");
        put(translated_notification_paused_key, "Relive has paused your activity");
        put(translated_notification_auto_paused_key, "Relive has auto paused your activity");
    }};
    private final Map<String, Object> config;

    /**
     * A null string yields the defaults alone; otherwise JSON values replace defaults key by key
     * without a type check or key filtering, and any parse error becomes a RuntimeException
     * without the original cause.
     */
    public Config(String config) {
        try {
            this.config = new HashMap<>(defaultConfig);
            if (config != null) {
                this.config.putAll(MapUtil.toMap(new JSONObject(config)));
            }
        } catch (Exception e) {
            throw new RuntimeException("Error initializing config");
        }
    }

    /**
     * Walks only m1's keys, so a key present only in m2 is not noticed; a key missing from m2
     * counts as unequal.
     */
    private boolean configMapEqual(Map<String, Object> m1, Map<String, Object> m2) {
        for (Map.Entry<String, Object> e : m1.entrySet()) {
            Object o1 = e.getValue();
            if (!m2.containsKey(e.getKey())) {
                return false;
            }
            Object o2 = m2.get(e.getKey());
            // Numbers are compared by value through their string form, so Integer 5 and Double 5.0
            // are equal, while Integer 5 against Double 5.5 differs.
            if (o1 instanceof Integer || o1 instanceof Double) {
                Double dbl1 = Double.valueOf(o1.toString());
                Double dbl2 = Double.valueOf(o2.toString());
                if (dbl1.compareTo(dbl2) != 0) {
                    return false;
                }
            } else {
                if (!o1.equals(o2)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs before setConfig mutates anything, so a mismatch leaves the current config untouched;
     * keys absent from the defaults are skipped here.
     */
    private void typeCheck(HashMap<String, Object> newValues) {
        for (Map.Entry<String, Object> e : defaultConfig.entrySet()) {
            Object o1 = e.getValue();
            boolean checkFailed = false;
            if (!newValues.containsKey(e.getKey())) {
                continue;
            }
            if (o1 == null) {
                continue;
            }
            Object o2 = newValues.get(e.getKey());
            // Boolean defaults need a Boolean and String defaults need a String, and because
            // instanceof is false for null, a null value for a known key fails too.
            if (o1 instanceof Boolean) {
                if (!(o2 instanceof Boolean)) {
                    checkFailed = true;
                }
            } else if (o1 instanceof String) {
                if (!(o2 instanceof String)) {
                    checkFailed = true;
                }
            } else if (o1 instanceof Integer || o1 instanceof Double) {
                // Numeric defaults accept either Integer or Double, since JSON parsing can yield
                // either for the same setting.
                if (!(o2 instanceof Integer) && !(o2 instanceof Double)) {
                    checkFailed = true;
                }
            } else {
                // Every current default is an Integer, Boolean or String, so this branch only
                // fires if a default of another type is added.
                throw new RuntimeException("Unsupported type in default config: " + o1);
            }

            if (checkFailed) {
                throw new RuntimeException("Incompatible types in provided config: " + newValues);
            }
        }
    }

    /**
     * Casting to Number accepts both Integer and Double; a stored 2.7 is truncated to 2 seconds.
     */
    public int getAutoPauseIntervalSeconds() {
        return ((Number) config.get(auto_pause_interval_seconds_key)).intValue();
    }

    /**
     * The unboxing cast throws ClassCastException if the stored value is not a Boolean.
     */
    public boolean getTest_tracker_google_fused_location() {
        return (boolean) config.get(test_tracker_google_fused_location_key);
    }

    public String getTranslatedActivityType() {
        return (String) config.get(translated_activity_type_key);
    }

    public String getTranslatedNotificationStarted() {
        return (String) config.get(translated_notification_started_key);
    }

    public String getTranslatedNotificationPaused() {
        return (String) config.get(translated_notification_paused_key);
    }

    public String getTranslatedNotificationAutoPaused() {
        return (String) config.get(translated_notification_auto_paused_key);
    }

    /**
     * Steps run in a fixed order: type check, snapshot for change detection, merge without nulls,
     * prune to default keys, compare, then persist. The config is persisted even when nothing
     * changed.
     */
    public boolean setConfig(DataManager dataManager, String activityId, HashMap<String, Object> newValues) {
        typeCheck(newValues);
        HashMap<String, Object> oldConfig = new HashMap<>(config);
        try {
            Map<String, Object> newConfig = new HashMap<>(newValues);
            // Remove null entries using an iterator
            Iterator<Map.Entry<String, Object>> iterator = newConfig.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> e = iterator.next();
                Object val = e.getValue();
                // A null value is removed before merging, so it keeps the current setting instead
                // of overwriting it.
                if (val == null) {
                    iterator.remove();
                }
            }

            config.putAll(newConfig);

            // Make sure its still matching the default config
            Iterator<String> iter = config.keySet().iterator();
            // This prunes after the merge, so it also removes unknown keys that the constructor
            // accepted from its JSON.
            while (iter.hasNext()) {
                String key = iter.next();
                if (!defaultConfig.containsKey(key)) {
                    iter.remove();
                }
            }

            // Checks the pruned config against the snapshot, so a pruned key does not count as a
            // change; for example, setting auto pause from 0 to 0.0 returns false and from 0 to 30
            // returns true.
            boolean changed = !configMapEqual(config, oldConfig);
            dataManager.setConfig(activityId, new JSONObject(config).toString());
            return changed;
        } catch (Exception e) {
            // The in-memory map already holds the merged values if persisting throws here; the
            // cause is kept.
            throw new RuntimeException("Error saving config values.", e);
        }
    }

    @Override
    public String toString() {
        return new JSONObject(config).toString();
    }
}
