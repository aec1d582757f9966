/*
 * Reads and writes single values in the app's default SharedPreferences, reaching them through
 * MainApp's application context so callers need no Context. Writes use apply(), which updates the
 * in-memory values at once and saves to disk in the background. String lists are stored as one
 * JSON array string and parsed back on read.
 */
package com.selbetia.passconnect.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selbetia.passconnect.MainApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PrefHelper {
    public static void putString(String key, String string) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().getApplicationContext());

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, string);
        editor.apply();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().getApplicationContext());

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * The list becomes JSON array text, e.g. a list of a and b is stored as the string ["a","b"];
     * a null list throws when it is iterated.
     */
    public static void putStringList(String key, List<String> stringList) {
        JSONArray jsonArray = new JSONArray();
        for (String s : stringList) {
            jsonArray.put(s);
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().getApplicationContext());

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, jsonArray.toString());
        editor.apply();
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().getApplicationContext());

        return settings.getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().getApplicationContext());

        return settings.getBoolean(key, defaultValue);
    }

    /**
     * Returns defaultValue itself when the key is missing or the stored text does not parse as a
     * JSON array, and a new ArrayList otherwise; the key must hold a string, as putStringList
     * writes.
     */
    public static List<String> getStringList(String key, List<String> defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().getApplicationContext());

        String listJsonString = settings.getString(key, null);

        List<String> list = defaultValue;
        if (listJsonString != null) {
            try {
                JSONArray jsonArray = new JSONArray(listJsonString);
                List<String> parsed = new ArrayList<>();
                // A failure at any element throws out of the loop, discarding the partial list and
                // keeping defaultValue.
                for (int i = 0; i < jsonArray.length(); i++) {
                    parsed.add(jsonArray.getString(i));
                }
                list = parsed;
            } catch (JSONException e) {
            }
        }

        return list;
    }

    public static void remove(String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().getApplicationContext());

        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.apply();
    }
}
