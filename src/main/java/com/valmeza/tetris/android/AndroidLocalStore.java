/*
 * Key-value store held in an in-memory map and mirrored to a private SharedPreferences file named
 * by preferenceName. put, get, delete and getOr touch only the map. load replaces the map with the
 * file's contents, and save rewrites the whole file from the map. Preferences are opened lazily
 * once a Context is known, through the constructor, either initialize or save. Until then, load
 * and save log a warning and return. Edits reach disk only when save is called.
 */
package com.valmeza.tetris.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valmeza.common.store.LocalStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AndroidLocalStore implements LocalStore {
    private static final String TAG = "AndroidLocalStore";
    
    private final String preferenceName;
    private SharedPreferences preferences;
    /**
     * Working copy of every value. It is the only thing the accessors read or write.
     */
    private final Map<String, Object> dataMap;
    private Context context;
    
    public AndroidLocalStore(Context context, String preferenceName) {
        this.preferenceName = preferenceName;
        this.context = context;
        this.dataMap = new HashMap<>();
        
        // Инициализируем SharedPreferences только если context не null
        if (context != null) {
            initialize();
        }
    }
    
    /**
     * Инициализирует SharedPreferences с сохранённым контекстом
     */
    public void initialize() {
        // Opens the preferences only once. A later call does nothing, so it never reloads over
        // unsaved map edits.
        if (context != null && preferences == null) {
            preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            load();
        }
    }
    
    /**
     * Инициализирует SharedPreferences для использования
     * @param context Android контекст
     */
    public void initialize(Context context) {
        // Обновляем контекст
        this.context = context;
        
        // Инициализируем SharedPreferences, если еще не инициализирован
        if (context != null && preferences == null) {
            // The context is replaced even when preferences are already open, but the file opened
            // first stays in use.
            preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            load();
        }
    }
    
    @Override
    public void load() {
        if (preferences == null) {
            Log.w(TAG, "Cannot load data: SharedPreferences not initialized");
            return;
        }
        
        try {
            Map<String, ?> prefMap = preferences.getAll();
            // The map is cleared only after getAll has returned. Keys missing from the file are
            // then dropped, including unsaved puts.
            dataMap.clear();
            
            for (Map.Entry<String, ?> entry : prefMap.entrySet()) {
                dataMap.put(entry.getKey(), entry.getValue());
            }
            
            Log.i(TAG, "Loaded data from SharedPreferences: " + preferenceName);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load data from SharedPreferences", e);
        }
    }
    
    @Override
    public void save() {
        // Если preferences не инициализирован, попробуем инициализировать
        if (preferences == null && context != null) {
            initialize();
        }
        
        if (preferences == null) {
            Log.w(TAG, "Cannot save data: SharedPreferences not initialized");
            return;
        }
        
        try {
            SharedPreferences.Editor editor = preferences.edit();
            // Clearing first and then writing each entry makes deleted keys disappear from the
            // file too. apply updates in memory at once and writes to disk in the background.
            editor.clear();
            
            for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                
                if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Set) {
                    @SuppressWarnings("unchecked")
                    Set<String> stringSet = (Set<String>) value;
                    editor.putStringSet(key, stringSet);
                } else if (value != null) {
                    // Прочие объекты сохраняем как строку через toString()
                    try {
                        // Other types are stored as their toString text and come back from load as
                        // String. For example, a Double 2.5 returns as "2.5". Null values fall
                        // through every branch, so their keys are absent after save.
                        editor.putString(key, value.toString());
                        Log.i(TAG, "Stored object as string for key: " + key);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to store object for key: " + key, e);
                    }
                }
            }
            
            editor.apply();
            Log.i(TAG, "Saved data to SharedPreferences: " + preferenceName);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save data to SharedPreferences", e);
        }
    }
    
    @Override
    public void put(String key, Object value) {
        dataMap.put(key, value);
    }
    
    @Override
    public Object get(String key) {
        return dataMap.get(key);
    }
    
    @Override
    public void delete(String key) {
        dataMap.remove(key);
    }

    @Override
    public <T> T getOr(String key, T defaultValue) {
        // The default's runtime class decides the result. A stored Integer 5 with default 0 gives
        // 5, but with default "0" gives "0". A null default always returns null.
        Object value = dataMap.get(key);
        // Если объект не найден или тип не совпадает, возвращаем defaultValue
        if (value == null || defaultValue == null || 
            !defaultValue.getClass().isInstance(value)) {
            return defaultValue;
        }
        return (T)value;
    }
}
