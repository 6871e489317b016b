/*
 * Writes batches of text-valued settings into named storages, converting each value to the type
 * named in its key. It resolves storages through StorageManagerDelegate and keeps one editor per
 * storage name across writeBatch and writeJson calls. Nothing is written until commitAll commits
 * every collected editor. A bad value is logged and skipped for its key alone, so the other
 * entries are still written.
 */
package com.intel.android.storage;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.attributes.Attributes;
import com.intel.android.logging.LogFacade;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public final class SettingBatchWriter {
    private final ItemLookup storage;
    /**
     * One editor per storage name, reused so that all writes to a storage go out in a single
     * commit.
     */
    private final HashMap<String, Storage.Editor> editors = new HashMap<String, Storage.Editor>();

    public SettingBatchWriter(Context context) {
        storage = new StorageManagerDelegate(context);
    }

    private Storage.Editor getEditor(String name) {
        Storage.Editor editor = editors.get(name);
        if (editor == null) {
            StorageItem item = storage.getItem(name);
            // Names that resolve to something other than a Storage get no editor and are not
            // cached, so the lookup runs again on the next call.
            if (item instanceof Storage) {
                editor = ((Storage)item).edit();
                editors.put(name, editor);
            }
        }
        return editor;
    }

    private String writeSetting(Storage.Editor editor, String key, char type, String value) {
        // The previous value is read from the storage itself, before this edit is made.
        final String preValue = editor.getStorage().getString(key, null);
        if (value == null) {
            editor.remove(key);
        } else {
            switch (type) {
                case 'B':
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                    break;
                case 'I':
                    editor.putInt(key, Integer.parseInt(value));
                    break;
                case 'L':
                    editor.putLong(key, Long.parseLong(value));
                    break;
                case 'F':
                    editor.putFloat(key, Float.parseFloat(value));
                    break;
                case 'S':
                // An unknown type letter falls through and stores the text as a string.
                default:
                    editor.putString(key, value);
                    break;
            }
        }
        return preValue;
    }

    private static char getTypeCode(String code) {
        // Only a one-character code counts, in either case; for example, "i" gives 'I', while
        // "int" or null gives 'S'.
        return (code != null && 1 == code.length()) ?
                Character.toUpperCase(code.charAt(0)) : 'S';
    }

    public void commitAll() {
        for (Storage.Editor editor : editors.values()) {
            editor.commit();
        }
    }

    public void writeBatch(String storageName, Attributes batch, boolean rewrite) {
        final Storage.Editor editor = getEditor(storageName);
        if (editor != null) {
            // keys have the form name[@type]
            for (String key : batch.getKeys()) {
                // For example, "timeout@I" gives the name "timeout" and the type 'I'; a key
                // without @ is stored as a string.
                final String[] kv = key.split("@");
                if (kv.length > 0) {
                    final String name = kv[0];
                    // Without rewrite, keys already present in the storage are left alone, so the
                    // batch only fills in missing settings.
                    if (rewrite || !editor.getStorage().contains(name)) {
                        try {
                            final char keyType = getTypeCode((kv.length > 1) ? kv[1] : null);
                            final String value = batch.getString(key, null);
                            writeSetting(editor, name, keyType, value);
                        }
                        catch (Exception e) {
                            LogFacade.info("SettingBatchWriter", key, e);
                        }
                    }
                }
            }
        }
    }

    public void writeJson(JSONObject json, String defaultStorage, JSONObject transaction) {
        // keys have the form name[@storage[@type]]
        for (Iterator<String> i = json.keys(); i.hasNext(); ) {
            final String key = i.next();
            // For example, "theme@ui@S" goes to storage "ui" as a string, while a bare "theme"
            // goes to defaultStorage.
            final String[] kv = key.split("@");
            Storage.Editor editor = null;
            if (kv.length > 1) {
                //use the provided storage
                editor = getEditor(kv[1]);
            } else {
                if (!TextUtils.isEmpty(defaultStorage)) {
                    editor = getEditor(defaultStorage);
                }
            }
            //if no editor, it's a non-stored value
            if (editor != null) {
                try {
                    final char keyType = getTypeCode((kv.length > 2) ? kv[2] : null);
                    Object v = json.opt(key);
                    // JSON null becomes a removal; any other value is turned into text and parsed
                    // back by type, so 3 under a key ending in @L stores the long 3.
                    String value = JSONObject.NULL.equals(v) ? null : String.valueOf(v);
                    final String preValue = writeSetting(editor, kv[0], keyType, value);
                    if (transaction != null) {
                        // The transaction records each key's previous value, or JSON null when
                        // there was none, so passing it back to writeJson restores the earlier
                        // state.
                        transaction.put(key, (preValue != null) ? preValue : JSONObject.NULL);
                    }
                }
                catch (Exception e) {
                    LogFacade.info("SettingBatchWriter", key, e);
                }
            }
        }
    }
}
