package com.intel.android.storage;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.intel.android.attributes.AttributesManagerImpl;
import com.intel.android.service.ServiceManager;
import com.intel.android.service.Services;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.prefs.Preferences;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StorageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceManager manager;

    @Before
    public void startServices() throws Exception {
        // Set before startup, so the upgrade has to keep this value instead of the default.
        context.getSharedPreferences("test.store", 0).edit().putString("kept", "mine").commit();
        manager = Services.fresh(context);
        AttributesManagerImpl attributes = new AttributesManagerImpl(context);
        // An initializer fills the defaults of the storage before the storage upgrades.
        attributes.addChild((com.intel.android.attributes.AttributesInitializer) ctx -> {
            Preferences node = Preferences.userRoot().node("test.store");
            node.put("count@I", "5");
            node.put("kept", "default");
            node.put("flag@B", "true");
        });
        StorageManager storages = new StorageManager(context);
        // The name test.store is used by the shared preferences file, the defaults node and the
        // JSON keys below alike.
        storages.addChild(new PrefsStorage(context, "test.store"));
        manager.addService(attributes);
        manager.addService(storages);
        manager.initialize2();
    }

    @After
    public void dropDefaults() throws Exception {
        Preferences.userRoot().node("test.store").removeNode();
    }

    private Storage storage() {
        // Looked up through the delegate, so it reaches the storage registered in startServices.
        return (Storage) new StorageManagerDelegate(context).getItem("test.store");
    }

    @Test
    public void upgradeFillsMissingDefaultsAndResetRestoresThem() {
        Storage storage = storage();
        assertEquals(5, storage.getInt("count", 0));
        assertTrue(storage.getBoolean("flag", false));
        assertEquals("an existing value is not overwritten", "mine", storage.getString("kept", null));
        // The upgrade records version 1 under storage_ver in the dft_cfg shared preferences.
        assertEquals(1, context.getSharedPreferences("dft_cfg", 0).getInt("storage_ver", 0));

        // reset2 writes the defaults back, even over kept, and removes storage_ver.
        manager.reset2();

        assertEquals("default", storage.getString("kept", null));
        assertFalse(context.getSharedPreferences("dft_cfg", 0).contains("storage_ver"));
    }

    @Test
    public void jsonWritesAreTypedAndTheTransactionUndoesThem() throws Exception {
        SettingBatchWriter writer = new SettingBatchWriter(context);
        JSONObject transaction = new JSONObject();
        // Keys have the form name@storage@type. bad cannot be parsed as an int and is skipped, and
        // loose has no storage part and is dropped.
        writer.writeJson(new JSONObject("{\"count@test.store@I\":\"9\",\"fresh@test.store\":\"new\","
                + "\"bad@test.store@I\":\"x\",\"loose\":\"dropped\"}"), null, transaction);
        writer.commitAll();

        Storage storage = storage();
        assertEquals(9, storage.getInt("count", 0));
        assertEquals("new", storage.getString("fresh", null));
        assertFalse(storage.contains("bad"));
        // The transaction holds the old count as the text 5, under the same typed key.
        assertEquals("5", transaction.getString("count@test.store@I"));

        SettingBatchWriter undo = new SettingBatchWriter(context);
        // Replaying the transaction restores count and removes fresh, which had no earlier value.
        undo.writeJson(transaction, null, null);
        undo.commitAll();
        assertEquals(5, storage.getInt("count", 0));
        assertFalse(storage.contains("fresh"));
    }

    @Test
    public void prefsStorageReadsValuesStoredAsOtherTypes() {
        // Values stored as other types show that reads convert between types.
        context.getSharedPreferences("test.store", 0).edit().putString("n", "42").putInt("i", 7)
                .putString("b", "TRUE").commit();
        Storage storage = storage();
        // The string 42 reads as both int and long. The int 7 reads as a string, and the
        // upper-case TRUE reads as boolean true.
        assertEquals(42, storage.getInt("n", 0));
        assertEquals(42L, storage.getLong("n", 0));
        assertEquals("7", storage.getString("i", null));
        assertTrue(storage.getBoolean("b", false));
    }

    @Test
    public void baseEditorPassesClearAndRemovalsAtCommit() {
        final Object[] seen = new Object[2];
        // An editor that records exactly what commitValues receives.
        BaseEditor editor = new BaseEditor() {
            @Override
            protected boolean commitValues(boolean cleared, Map<String, Object> values) {
                seen[0] = cleared;
                seen[1] = values;
                return true;
            }

            @Override
            public Storage getStorage() {
                return null;
            }
        };
        // The put, the remove and the clear are all called before commit, which passes on one flag
        // and one map.
        editor.putInt("a", 1).remove("b").clear().commit();
        // cleared is true although clear was called after putInt, and a is still in the map, so
        // clear does not discard the puts made before it.
        assertEquals(Boolean.TRUE, seen[0]);
        Map<?, ?> values = (Map<?, ?>) seen[1];
        assertEquals(1, values.get("a"));
        // A removal is passed as the key mapped to null.
        assertTrue(values.containsKey("b"));
        assertNull(values.get("b"));
    }
}
