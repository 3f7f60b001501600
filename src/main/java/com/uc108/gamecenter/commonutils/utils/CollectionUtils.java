/*
 * Converts between Hashtable<String,String> and HashMap<String,Object> maps.
 */
package com.uc108.gamecenter.commonutils.utils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * 集合转换工具
 */
public class CollectionUtils {

    /** table 为 null 时返回 null */
    public static Map<String, Object> hashTableToMap(Hashtable<String, String> table) {
        if (table == null) {
            return null;
        }
        // Copies the entries into a new HashMap, so later changes to either map leave the other
        // unchanged.
        return new HashMap<String, Object>(table);
    }

    /**
     * 各值转成文本；null 值不放入（Hashtable 不能存 null）
     */
    public static Hashtable<String, String> hashMapObjectToHashTableString(HashMap<String, Object> map) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        if (map == null) {
            return table;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Hashtable throws on a null key or value, so such entries are dropped. Other values
            // become text via String.valueOf, so Integer 5 becomes "5".
            if (entry.getKey() != null && entry.getValue() != null) {
                table.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return table;
    }
}
