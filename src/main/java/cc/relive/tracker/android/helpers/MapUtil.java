/*
 * Converts nested key/value data between React Native ReadableMap and WritableMap, org.json
 * JSONObject, and Java HashMap. Each method walks the keys once, recursing into nested maps itself
 * and handing nested arrays to ArrayUtil, which calls back here for maps inside arrays. Numbers
 * read from a ReadableMap always come out as Double, because only getDouble is used. toWritableMap
 * empties the map it is given as it converts.
 */
package cc.relive.tracker.android.helpers;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapUtil {

    /**
     * Converts ReadableMap to JSONObject.
     * @param map ReadableMap (ReactNative)
     * @return JSONObject
     * @throws JSONException If conversion does not take place.
     */
    public static JSONObject toJSONObject(ReadableMap map) throws JSONException {
        // Key order in the result follows the ReadableMap iterator.
        JSONObject jsonObject = new JSONObject();
        ReadableMapKeySetIterator iterator = map.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = map.getType(key);
            switch (type) {
                case Null:
                    // In org.json, putting a null value removes the key, so a Null entry leaves no
                    // key in the result.
                    jsonObject.put(key, null);
                    break;
                case Boolean:
                    jsonObject.put(key, map.getBoolean(key));
                    break;
                case Number:
                    // Every number is stored as a double, so an integer 3 becomes 3.0 in the JSON.
                    jsonObject.put(key, map.getDouble(key));
                    break;
                case String:
                    jsonObject.put(key, map.getString(key));
                    break;
                case Map:
                    jsonObject.put(key, MapUtil.toJSONObject(map.getMap(key)));
                    break;
                case Array:
                    jsonObject.put(key, ArrayUtil.toJSONArray(map.getArray(key)));
                    break;
            }
        }
        return jsonObject;
    }

    /**
     * Converts JSONObject into java Map object.
     * @param object   JSONObject.
     * @return  Map<String, Object>
     * @throws JSONException If conversion fails.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        // A HashMap, so the key order of the JSONObject is not kept.
        Map<String, Object> map = new HashMap<>();
        Iterator<?> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            // A JSON null comes back as the JSONObject.NULL sentinel, and it is stored as that
            // sentinel, not as Java null.
            Object value = object.get(key);
            if(value instanceof JSONObject) {
                value = MapUtil.toMap((JSONObject) value);
            }
            if(value instanceof JSONArray) {
                value = ArrayUtil.toArray((JSONArray) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Converts ReadableMap to java Map.
     * @param map ReadableMap from React Native.
     * @return Map Object with Java Collections.
     */
    public static Map<String, Object> toMap(ReadableMap map) {
        // Unlike the JSON variant, a Null entry here keeps its key and maps it to Java null.
        Map<String, Object> convertedMap = new HashMap<>();
        ReadableMapKeySetIterator iterator = map.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = map.getType(key);
            switch (type) {
                case Null:
                    convertedMap.put(key, null);
                    break;
                case Boolean:
                    convertedMap.put(key, map.getBoolean(key));
                    break;
                case Number:
                    // A JS integer 30 arrives as Double 30.0, which is why Config compares numbers
                    // by value.
                    convertedMap.put(key, map.getDouble(key));
                    break;
                case String:
                    convertedMap.put(key, map.getString(key));
                    break;
                case Map:
                    convertedMap.put(key, MapUtil.toMap(map.getMap(key)));
                    break;
                case Array:
                    convertedMap.put(key, ArrayUtil.toArray(map.getArray(key)));
                    break;
            }
        }
        return convertedMap;
    }

    /**
     * Converts a Java style map (nested maps and arrays are allowed) to a WritableMap for ReactNative.
     * Entries are removed from the given map while converting.
     * @param map the java style map to be converted, not null or empty.
     * @return the converted writable map.
     */
    public static WritableMap toWritableMap(Map<String, Object> map) {
        // The branch order decides the type. A value matching none of the branches, such as a
        // Long, Float or JSONObject.NULL, writes nothing but its entry is still removed.
        WritableMap writeableMap = Arguments.createMap();
        Iterator iterator = map.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            Object value = pair.getValue();
            if(value == null) {
                writeableMap.putNull((String) pair.getKey());
            } else if(value instanceof Boolean) {
                writeableMap.putBoolean((String) pair.getKey(), (Boolean) value);
            } else if(value instanceof Double) {
                writeableMap.putDouble((String) pair.getKey(), (Double) value);
            } else if(value instanceof Integer) {
                writeableMap.putInt((String) pair.getKey(), (Integer) value);
            } else if(value instanceof String) {
                writeableMap.putString((String) pair.getKey(), (String) value);
            } else if(value instanceof Map<?, ?>) {
                // The recursive call also empties the nested map.
                writeableMap.putMap((String) pair.getKey(), MapUtil.toWritableMap((Map<String, Object>) value));
            } else if(value.getClass() != null && value.getClass().isArray()) {
                writeableMap.putArray((String) pair.getKey(), ArrayUtil.toWritableArray((Object[]) value));
            }
            // The entry is removed through the iterator, so the caller's map, and every nested
            // map, ends up empty. A caller that still needs the data must pass a copy.
            iterator.remove();
        }

        return writeableMap;
    }

    /**
     * Converts JSONObject to WritableMap.
     * @param object JSONObject object.
     * @return WritableMap map.
     * @throws JSONException If conversion fails.
     */
    public static WritableMap convertJsonToWritableMap(JSONObject object) throws JSONException {
        // Each key is written with a single put, whose type is chosen by the value's runtime
        // class.
        WritableMap writableMap = Arguments.createMap();
        Iterator<?> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);
            if(value instanceof JSONObject) {
                writableMap.putMap(key, MapUtil.convertJsonToWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                writableMap.putArray(key, ArrayUtil.convertJsonToWritableArray((JSONArray) value));
            } else if(value instanceof Boolean) {
                writableMap.putBoolean(key, (Boolean) value);
            } else if(value instanceof Integer) {
                writableMap.putInt(key, (Integer) value);
            } else if(value instanceof Double) {
                writableMap.putDouble(key, (Double) value);
            } else if(value instanceof String) {
                writableMap.putString(key, (String) value);
            } else {
                // Any other value is stored as its string form. For example, a Long 5000000000
                // becomes "5000000000" and JSONObject.NULL becomes "null".
                // ArrayUtil.convertJsonToWritableArray instead pushes a real null and a double.
                writableMap.putString(key,value.toString());
            }

        }
        return writableMap;
    }

}
