/*
 * Moves data between org.json objects and Java maps or Hashtables. The converters skip or
 * translate JSONObject.NULL. The opt helpers tolerate a null object, while the get helpers do not.
 */
package com.uc108.gamecenter.commonutils.utils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 工具
 */
public class JsonUtil {

    /**
     * 各字段转成文本；null 值的字段不放入（Hashtable 不能存 null）
     */
    public static Hashtable<String, String> converToHashTable(JSONObject json) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        if (json == null) {
            return table;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // JSONObject.NULL is a real object rather than Java null, so it needs its own test.
            // Other values become their toString text: 3 becomes "3", and a nested object becomes
            // its JSON text.
            if (value != null && value != JSONObject.NULL) {
                table.put(key, value.toString());
            }
        }
        return table;
    }

    /** 缺少该字段或不是对象时抛出 JSONException */
    public static JSONObject getObject(JSONObject json, String key) throws JSONException {
        // json must be non-null here; the opt variants below accept null.
        return json.getJSONObject(key);
    }

    /** 缺少该字段时抛出 JSONException */
    public static String getString(JSONObject json, String key) throws JSONException {
        return json.getString(key);
    }

    public static JSONObject optObject(JSONObject json, String key) {
        // Returns null when json is null, the key is missing, or the value is not an object.
        return json == null ? null : json.optJSONObject(key);
    }

    /** 缺少该字段时为 "" */
    public static String optString(JSONObject json, String key) {
        return json == null ? "" : json.optString(key, "");
    }

    public static JSONObject mapToJson(Map<String, Object> map) {
        JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            try {
                // put fails for a null key or a non-finite number such as NaN. That entry is
                // skipped and the remaining entries are still copied.
                json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * 对象的各字段放入 map（JSON null 为 null）；json 为 null 时返回 null
     */
    public static HashMap<String, Object> jsonObjectToMap(JSONObject json) {
        if (json == null) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }
}
