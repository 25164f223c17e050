/*
 * Wraps org.json accessors and mutators so that a checked JSONException becomes an unchecked
 * RuntimeException, some after printing the stack trace. It also converts a JSON object to
 * ContentValues or a string map, and an array of objects to a map indexed by one field. The
 * converters build on the single-value accessors, so a bad key or type inside them fails the same
 * way.
 */
package app.util;

import android.content.ContentValues;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * A missing key or a value that can't be read as an int throws instead of returning a default;
     * org.json coerces numeric strings, so "5" reads as 5.
     */
    public static int getInt(JSONObject json, String key){
        try {
            return json.getInt(key);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static JSONArray getJsonArray(JSONObject json, String key){
        try {
            return json.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static JSONArray toJsonArray(String jsonString){
        try {
            return new JSONArray(jsonString);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static JSONObject getJsonObjectAt(JSONArray json, int index){
        try {
            return json.getJSONObject(index);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static JSONObject toJsonObject(String jsonString){
        try {
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static JSONObject getJsonObject(JSONObject json, String key){
        try {
            return json.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static long getLong(JSONObject json, String key){
        try {
            return json.getLong(key);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * An index outside the array throws rather than returning null.
     */
    public static Object getAt(JSONArray json, int index){
        try {
            return json.get(index);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * A missing key throws rather than returning null; an explicit JSON null comes back as
     * JSONObject.NULL.
     */
    public static Object get(JSONObject json, String key){
        try {
            return json.get(key);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static String getString(JSONObject json, String key){
        try {
            return json.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Example: {"a":"x","b":3,"c":1.5} yields a="x", b=3L, c=1.5. Integers and longs are both
     * stored as Long, doubles as Double; booleans, nested objects, arrays and JSON null reach the
     * throw, so one such value aborts the whole conversion.
     */
    public static ContentValues toContentValues(JSONObject json){
        Iterator<String> iterator = json.keys();
        ContentValues contentValues = new ContentValues();
        while (iterator.hasNext()){
            String key = iterator.next();
            Object v = JsonUtils.get(json, key);
            if(v instanceof String){
                contentValues.put(key, v.toString());
            }
            else if(v instanceof Integer || v instanceof Long){
                contentValues.put(key, Long.valueOf(v.toString()));
            }
            else if(v instanceof Double){
                contentValues.put(key, Double.valueOf(v.toString()));
            }
            else{
                throw new RuntimeException("invalidate number" + v.toString());
            }
        }

        return contentValues;
    }

    public static Map<String, String> toStringMap(JSONObject json){
        Iterator<String> iterator = json.keys();
        Map<String, String> map = new HashMap<String, String>();
        while (iterator.hasNext()){
            String key = iterator.next();
            // getString coerces non-string values to text, so numbers and booleans are stored as
            // strings and nested values as their JSON text.
            String v = JsonUtils.getString(json, key);
            map.put(key, v);
        }

        return map;
    }

    /**
     * Each element must be an object holding the key field; an element sharing a key value with an
     * earlier one replaces it, so the last one wins. Example:
     * [{"id":"1","n":"a"},{"id":"1","n":"b"}] indexed by id maps "1" to the second object.
     */
    public static Map<String, JSONObject> indexByKey(JSONArray json, String key){
        Map<String, JSONObject> map = new HashMap<>();
        int size = json.length();
        for(int i = 0 ; i < size; i++){
            JSONObject obj = getJsonObjectAt(json, i);
            map.put(getString(obj, key), obj);
        }

        return map;
    }

    /**
     * put rejects a null key with a checked exception, which is rethrown unchecked here and in the
     * setters below.
     */
    public static void putJsonArray(JSONObject json, String key, JSONArray value){
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static void putJsonObject(JSONObject json, String key, JSONObject value){
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static void putString(JSONObject json, String key, String value){
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static void putLong(JSONObject json, String key, long value){
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
