/*
 * Storage backed by Android SharedPreferences. Reads try the typed getter first and, when the
 * stored value has another type, fall back to parsing it from a string. Writes go through an inner
 * editor that wraps the preferences editor directly. The instance registers itself as a preference
 * change listener on construction and forwards each changed key to the BaseStorage listeners.
 */
package com.intel.android.storage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class PrefsStorage extends BaseStorage implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final SharedPreferences prefs;

    public PrefsStorage(Context context, String name) {
        // Mode 0 opens the preferences file as private to the app.
        this(context, name, context.getSharedPreferences(name, 0));
    }

    public PrefsStorage(Context context, String name, SharedPreferences prefs) {
        super(context, name);
        this.prefs = prefs;
        // Changes committed to these preferences are then reported through
        // onSharedPreferenceChanged.
        this.prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public int getInt(String key, final int defValue) {
        // the value may be stored as a string; fall back to parsing it
        int v;
        try {
            v = prefs.getInt(key, defValue);
        }
        catch (ClassCastException e) {
            try {
                // For example, a value stored as the string "42" returns 42; the default is passed
                // in as a string so a missing key still yields defValue.
                v = Integer.parseInt(prefs.getString(key, String.valueOf(defValue)));
            }
            catch (Exception e2) {
                // If the string cannot be parsed, the original ClassCastException is thrown
                // instead of the parse error.
                throw e;
            }
        }
        return v;
    }

    @Override
    public long getLong(String key, final long defValue) {
        long v;
        try {
            v = prefs.getLong(key, defValue);
        }
        catch (ClassCastException e) {
            try {
                // Same string fallback as getInt, for longs stored as text.
                v = Long.parseLong(prefs.getString(key, String.valueOf(defValue)));
            }
            catch (Exception e2) {
                throw e;
            }
        }
        return v;
    }

    @Override
    public String getString(String key, final String defValue) {
        String v;
        try {
            v = prefs.getString(key, defValue);
        }
        catch (ClassCastException e) {
            // Falls back to the string form of whatever object is stored; for example, a stored
            // int 7 gives "7".
            v = String.valueOf(prefs.getAll().get(key));
        }
        return v;
    }

    @Override
    public boolean getBoolean(String key, final boolean defValue) {
    	boolean v;
            try {
				// When the typed read fails, a string value is parsed, and any text other than
				// "true" (ignoring case) gives false rather than an error.
				v = prefs.getBoolean(key, defValue);
			} catch (ClassCastException e) {
				// the value may be stored as a string holding a boolean
				v = Boolean.parseBoolean(prefs.getString(key, String.valueOf(defValue)));
			}
    	
		return v;
	}

    @Override
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    @Override
    protected void finalize() throws Throwable {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.finalize();
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public Storage.Editor edit() {
        // Each call wraps a new preferences editor, and nothing is written until commit is called
        // on the returned editor.
        return new PrefsEditor(prefs.edit());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        notifyChanged(key);
    }

    /**
     * Passes each call straight to the preferences editor, so clear follows that editor's rule of
     * being applied before the other edits at commit.
     */
    private class PrefsEditor implements Storage.Editor {
        private final SharedPreferences.Editor editor;

        public PrefsEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        @Override
        public Storage.Editor clear() {
            editor.clear();
            return this;
        }

        @Override
        public Storage.Editor remove(String key) {
            editor.remove(key);
            return this;
        }

        @Override
        public Storage.Editor putFloat(String key, float value) {
            editor.putFloat(key, value);
            return this;
        }

        @Override
        public Storage.Editor putInt(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        @Override
        public Storage.Editor putLong(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        @Override
        public Storage.Editor putString(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        @TargetApi(11)
        @Override
        public Storage.Editor putStringSet(String key, Set<String> values) {
            editor.putStringSet(key, values);
            return this;
        }

        @Override
        public Storage.Editor putBoolean(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        @Override
        public boolean commit() {
            // Writes synchronously and returns whether the write succeeded.
            return editor.commit();
        }

        @Override
        public Storage getStorage() {
            // Reads go through the owning storage, and SettingBatchWriter uses this to fetch
            // previous values.
            return PrefsStorage.this;
        }
    }

}
