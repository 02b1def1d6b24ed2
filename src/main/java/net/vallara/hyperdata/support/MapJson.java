/*
 * Converts flat string maps to and from JSON text with org.json.
 */
package net.vallara.hyperdata.support;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MapJson {
    public static String toJson(Map<String, String> map) {
        JSONObject jsonObject = new JSONObject(map);
        return jsonObject.toString();
    }

    public static Map<String, String> fromJson(String data) {
        Map<String, String> result = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(data);
            Iterator<String> keys = jsonObject.keys();
            while(keys.hasNext()){
                String key = keys.next();
                // getString turns numbers and booleans into their text form, so they come back as
                // strings.
                String value = jsonObject.getString(key);
                result.put(key, value);
            }

        } catch (JSONException e) {
            // Bad input is only logged; the caller gets an empty map, or the entries read before
            // the failure.
            e.printStackTrace();
        }
        return result;
    }
}
