/*
 * Moves SerializableToPreferences objects to and from SharedPreferences as strings, each stored
 * under the prefix plus the object's own key. read pulls every declared key into a map and hands
 * it to the object. write asks the object to fill a map and stores each entry. The Editor
 * overloads let a caller batch several objects and commit once.
 */
package com.valmelia.booking.lib.store.preference;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.HashMap;
import java.util.Map;

public class PreferenceWriter {

    private SharedPreferences preferences;

    public PreferenceWriter(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void read(String prefix, SerializableToPreferences obj) {
        Map<String, String> properties = new HashMap<String, String>();
        for (String key : obj.keys()) {
            String resultKey = createKey(prefix, key);
            // A key that was never stored goes into the map as null, so the object's read must
            // cope with null values.
            String value = preferences.getString(resultKey, null);

            properties.put(key, value);
        }
        obj.read(properties);
    }

    public void write(String prefix, SerializableToPreferences obj) {
        Editor editor = preferences.edit();

        write(editor, prefix, obj);

        // Without this commit, the edits made through the editor are never saved.
        editor.commit();
    }

    public void write(Editor editor, String prefix, SerializableToPreferences obj) {
        Map<String, String> properties = new HashMap<String, String>();
        obj.write(properties);

        for (Map.Entry<String, String> property : properties.entrySet()) {
            String key = createKey(prefix, property.getKey());
            String value = property.getValue();
            editor.putString(key, value);
        }
    }

    public void clean(String prefix, SerializableToPreferences obj) {
        Editor editor = preferences.edit();

        clean(editor, prefix, obj);

        editor.commit();
    }

    public void clean(Editor editor, String prefix, SerializableToPreferences obj) {
        for (String key : obj.keys()) {
            String resultKey = createKey(prefix, key);
            // Writing null under each declared key clears it, so a later read gets null for that
            // key.
            editor.putString(resultKey, null);
        }
    }

    private String createKey(String prefix, String key) {
        return prefix + key;
    }

}
