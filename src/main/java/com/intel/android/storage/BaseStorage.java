/*
 * Shared base for storages: it keeps the name and application context, sends change notifications
 * to listeners on a background executor, and rewrites attribute-derived settings on upgrade and
 * after clear. Subclasses supply edit and the read methods, and call notifyChanged or
 * notifyChangedKeys after a write so listeners run against a snapshot taken at that moment.
 * writeAttributes resolves this storage by name through SettingBatchWriter, so it writes into
 * whatever item the lookup returns under that name.
 */
package com.intel.android.storage;

import android.content.Context;

import com.intel.android.util.SnapshotList;
import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.attributes.AttributesManagerDelegate;

import java.util.Collection;

public abstract class BaseStorage implements Storage {
    private final SnapshotList<Storage.Listener> listeners = new SnapshotList<Storage.Listener>();
    private final Context context;
    private final String name;

    public BaseStorage(Context context, String name) {
        // The application context is kept so the storage does not hold on to a short-lived
        // component context.
        this.context = context.getApplicationContext();
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        writeAttributes();
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    protected void notifyChanged(final String key) {
        // The snapshot is taken on the calling thread, so listeners added or removed after this
        // call do not affect this delivery.
        final Collection<Storage.Listener> snapshot = listeners.getSnapshot();
        if (snapshot.isEmpty() == false) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (Storage.Listener listener : snapshot) {
                        listener.onChanged(BaseStorage.this, key);
                    }
                }
            });
        }
    }

    protected void notifyChangedKeys(final Collection<String> keys) {
        if (keys.isEmpty() == false) {
            final Collection<Storage.Listener> snapshot = listeners.getSnapshot();
            if (snapshot.isEmpty() == false) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (Storage.Listener listener : snapshot) {
                            // Each listener receives every key in turn before the next listener
                            // starts.
                            for (String key : keys) {
                                listener.onChanged(BaseStorage.this, key);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isEmpty() {
        // Unless a subclass overrides this, the storage reports non-empty, so StorageManager.reset
        // always clears it.
        return false;
    }

    @Override
    public void clear() {
        // Clears every key, then writes the attribute values back with rewrite false, which fills
        // in only the keys now missing.
        edit().clear().commit();
        writeAttributes();
    }

    protected final Context getContext() {
        return context;
    }

    protected final void writeAttributes() {
        SettingBatchWriter writer = new SettingBatchWriter(context);
        writer.writeBatch(name, new AttributesManagerDelegate(context).getAttributes(name), false);
        writer.commitAll();
    }
}
