/*
 * Wraps one named private SharedPreferences file, opened through the application context held by
 * CtGlobalDataCenter, with typed setters and getters. Each setter opens an editor, writes one key
 * or every entry of a map, and commits before returning, so a map is written in a single commit.
 * Getters return false, an empty string, 0 or 0.0 when a key is absent. The long and int getters
 * also return that default when the read throws, for example when the key holds another type.
 */
package com.uc108.mobile.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.uc108.gamecenter.commondata.CtGlobalDataCenter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Shared Preferences Helper
 *
 */
public class CtSharedPreferencesHelper {

    private SharedPreferences instance;

    private static final boolean DEFAULT_BOOLEAN_VALUE = false;
    private static final String DEFAULT_STRING_VALUE = "";
    private static final long DEFAULT_LONG_VALUE = 0L;
    private static final int DEFAULT_INT_VALUE = 0;
    private static final float DEFAULT_FLOAT_VALUE = 0.0F;

    public CtSharedPreferencesHelper(String name) {
        // CtGlobalDataCenter.applicationContext must be set before any helper is constructed;
        // helpers built with the same name share one file.
        instance = CtGlobalDataCenter.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /*long类型*/
    public void setLongValue(String key, long value) {
        SharedPreferences.Editor editor = instance.edit();
        editor.putLong(key, value);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Every entry goes into one editor and one commit. A null value in the map throws on unboxing
     * before anything is committed.
     */
    public void setLongValue(HashMap<String, Long> param) {
        SharedPreferences.Editor editor = instance.edit();

        Set<Map.Entry<String, Long>> entrySet = param.entrySet();
        Iterator<Map.Entry<String, Long>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            editor.putLong(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    public long getLongValue(String key) {
        long value = DEFAULT_LONG_VALUE;
        try {
            // A read failure such as ClassCastException, for instance from a key stored as a
            // string, is swallowed and yields 0.
            value = instance.getLong(key, DEFAULT_LONG_VALUE);
        } catch (Exception e) {
        }
        return value;
    }

    /*int类型*/
    public void setIntValue(String key, int value) {
        SharedPreferences.Editor editor = instance.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void setIntValue(HashMap<String, Integer> param) {
        SharedPreferences.Editor editor = instance.edit();
        Set<Map.Entry<String, Integer>> entrySet = param.entrySet();
        Iterator<Map.Entry<String, Integer>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            editor.putInt(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    public int getIntValue(String key) {
        int value = DEFAULT_INT_VALUE;
        try {
            // As with longs, a failed read yields 0 instead of an exception.
            value = instance.getInt(key, DEFAULT_INT_VALUE);
        } catch (Exception e) {
        }
        return value;
    }

    /*boolean类型*/
    public void setBooleanValue(String key, boolean value) {
        SharedPreferences.Editor editor = instance.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setBooleanValue(HashMap<String, Boolean> param) {
        SharedPreferences.Editor editor = instance.edit();
        Set<Map.Entry<String, Boolean>> entrySet = param.entrySet();
        Iterator<Map.Entry<String, Boolean>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Boolean> entry = iterator.next();
            editor.putBoolean(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    public boolean getBooleanValue(String key) {
        // Unlike the long and int getters, there is no catch here, so a type mismatch throws to
        // the caller.
        return instance.getBoolean(key, DEFAULT_BOOLEAN_VALUE);
    }

    /*float类型*/
    public void setFloatValue(String key, float value) {
        SharedPreferences.Editor editor = instance.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public void setFloatValue(HashMap<String, Float> param) {
        SharedPreferences.Editor editor = instance.edit();
        Set<Map.Entry<String, Float>> entrySet = param.entrySet();
        Iterator<Map.Entry<String, Float>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Float> entry = iterator.next();
            editor.putFloat(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    public float getFloatValue(String key) {
        // No catch here either, so a type mismatch throws to the caller.
        return instance.getFloat(key, DEFAULT_FLOAT_VALUE);
    }

    /*字符串类型*/
    public void setStringValue(String key, String value) {
        SharedPreferences.Editor editor = instance.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void setStringValue(HashMap<String, String> param) {
        SharedPreferences.Editor editor = instance.edit();
        Set<Map.Entry<String, String>> entrySet = param.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    public String getStringValue(String key) {
        // An absent key yields an empty string, never null.
        return instance.getString(key, DEFAULT_STRING_VALUE);
    }
}
