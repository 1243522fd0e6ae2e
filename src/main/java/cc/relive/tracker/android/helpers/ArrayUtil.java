package cc.relive.tracker.android.helpers;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrayUtil {

    /**
     * Converts a ReadableArray to a JSONArray.
     * @param array The ReadableArray object to be converted.
     * @return A JSONArray array.
     * @throws JSONException if ReadableArray to JSONArray conversion fails.
     */
    public static JSONArray toJSONArray(ReadableArray array) throws JSONException {
        // Each element is converted by its React Native type; nested maps and arrays recurse, and
        // numbers always become doubles.
        JSONArray converted = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            ReadableType type = array.getType(i);
            switch (type) {
                case Null:
                    converted.put(i, null);
                    break;
                case Boolean:
                    converted.put(i, array.getBoolean(i));
                    break;
                case Number:
                    // React Native numbers have no int/double distinction, so 3 arrives here as
                    // 3.0.
                    converted.put(i, array.getDouble(i));
                    break;
                case String:
                    converted.put(i, array.getString(i));
                    break;
                case Map:
                    converted.put(i, MapUtil.toJSONObject(array.getMap(i)));
                    break;
                case Array:
                    converted.put(i, ArrayUtil.toJSONArray(array.getArray(i)));
                    break;
            }
        }
        return converted;
    }

    /**
     * Converts JSONArray (containing JSONObject) to Java array of Maps.
     * @param array JSONArray.
     * @return Java array of Objects.
     * @throws JSONException If conversion fails.
     */
    public static Object[] toArray(JSONArray array) throws JSONException {
        Object[] convertedArr = new Object[array.length()];
        for(int i = 0; i < array.length(); i++) {
            // Nested JSON objects and arrays are turned into Maps and Object arrays recursively,
            // so the result holds only plain Java values.
            Object value = array.get(i);
            if(value instanceof JSONObject) {
                value = MapUtil.toMap((JSONObject) value);
            }
            if(value instanceof JSONArray) {
                value = ArrayUtil.toArray((JSONArray) value);
            }
            convertedArr[i] = value;
        }
        return convertedArr;
    }

    /**
     * Converts ReadableArray to Java array.
     * @param array ReadableArray from React Native.
     * @return Java array of Objects.
     */
    public static Object[] toArray(ReadableArray array) {
        Object[] convertedArr = new Object[array.size()];
        for(int i = 0; i < array.size(); i++) {
            ReadableType type = array.getType(i);
            switch (type) {
                case Null:
                    convertedArr[i] = null;
                    break;
                case Boolean:
                    convertedArr[i] = array.getBoolean(i);
                    break;
                case Number:
                    convertedArr[i] = array.getDouble(i);
                    break;
                case String:
                    convertedArr[i] = array.getString(i);
                    break;
                case Map:
                    convertedArr[i] = MapUtil.toMap(array.getMap(i));
                    break;
                case Array:
                    convertedArr[i] = ArrayUtil.toArray(array.getArray(i));
                    break;
            }
        }
        return convertedArr;
    }

    /**
     * Converts JSONArray to WritableArray.
     * @param array JSONArray object.
     * @return WritableArray array.
     * @throws JSONException If conversion fails.
     */
    public static WritableArray convertJsonToWritableArray(JSONArray array) throws JSONException {
        WritableArray array1 = Arguments.createArray();
        for(int i = 0; i < array.length(); i++) {
            // JSONObject.NULL becomes null and any other number, such as a Long, a double, so
            // each element keeps its index.
            Object value = array.get(i);
            if(value instanceof JSONObject) {
                array1.pushMap(MapUtil.convertJsonToWritableMap((JSONObject) value));
            } else if(value instanceof JSONArray) {
                array1.pushArray(ArrayUtil.convertJsonToWritableArray((JSONArray) value));
            } else if(value instanceof Boolean) {
                array1.pushBoolean((Boolean) value);
            } else if(value instanceof Integer) {
                // Integer is checked before Double; a JSON number stays int or double depending on
                // how it was parsed.
                array1.pushInt((Integer) value);
            } else if(value instanceof Double) {
                array1.pushDouble((Double) value);
            } else if(value instanceof String) {
                array1.pushString((String) value);
            } else if(value == JSONObject.NULL) {
                array1.pushNull();
            } else if(value instanceof Number) {
                array1.pushDouble(((Number) value).doubleValue());
            }
        }
        return array1;
    }

    /** Converts a Java array (containing maps) to an WritableArray.
     * @param array the Java Object array.
     * @return the converted array.
     */
    public static WritableArray toWritableArray(Object[] array) {
        WritableArray array1 = Arguments.createArray();
        // Each value is checked against every type in turn; a null pushes one null and matches
        // nothing else.
        for(int i = 0; i < array.length; i++) {
            Object value = array[i];
            if(value == null) {
                array1.pushNull();
            }
            if(value instanceof Boolean) {
                array1.pushBoolean((Boolean) value);
            }
            if(value instanceof Double) {
                array1.pushDouble((Double) value);
            }
            if(value instanceof Integer) {
                array1.pushInt((Integer) value);
            }
            if(value instanceof String) {
                array1.pushString((String) value);
            }
            if(value instanceof Map<?, ?>) {
                // Map values are consumed by toWritableMap, which removes their entries while
                // converting.
                array1.pushMap(MapUtil.toWritableMap((Map<String, Object>) value));
            }
            if(value != null && value.getClass().isArray()) {
                // Only Object[] arrays are supported; a primitive array such as int[] passes
                // isArray and then fails the cast.
                array1.pushArray(ArrayUtil.toWritableArray((Object[]) value));
            }
        }
        return array1;
    }

}
