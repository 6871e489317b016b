package com.zenrivio.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry of live objects under stubs. A stub is Parcelable, so it can travel in an
 * Intent and be turned back into its object within the same process.
 */
public final class RuntimeRepository {

    private static final Map<String, RuntimeRepository> instances = new HashMap<String, RuntimeRepository>();

    private final String name;

    private final Map<Long, Object> objects = new HashMap<Long, Object>();

    private long nextId = 1;

    private RuntimeRepository(String name) {
        this.name = name;
    }

    /**
     * Returns the repository of the given name, created on first use.
     */
    public static RuntimeRepository getInstance(String name) {
        synchronized (instances) {
            RuntimeRepository repository = instances.get(name);
            if (null == repository) {
                repository = new RuntimeRepository(name);
                instances.put(name, repository);
            }
            return repository;
        }
    }

    /**
     * Returns the shared default repository.
     *
     * @deprecated use a named repository
     */
    @Deprecated
    public static RuntimeRepository getInstance() {
        return getInstance("");
    }

    /**
     * Stores an object (null is allowed) and returns its stub.
     */
    public synchronized Stub store(Object object) {
        long id = nextId++;
        objects.put(id, object);
        return new Stub(name, id);
    }

    /**
     * Returns the object of the stub if it is of the given type, else null.
     */
    public synchronized <T> T get(Stub stub, Class<T> type) {
        Object object = (null != stub) ? objects.get(stub.id) : null;
        return type.isInstance(object) ? type.cast(object) : null;
    }

    /**
     * Removes the stub's entry and returns its object if it is of the given type, else null.
     */
    public synchronized <T> T remove(Stub stub, Class<T> type) {
        Object object = (null != stub) ? objects.remove(stub.id) : null;
        return type.isInstance(object) ? type.cast(object) : null;
    }

    public synchronized int size() {
        return objects.size();
    }

    /**
     * Handle of a stored object.
     */
    public static final class Stub implements Parcelable {

        final String repository;

        final long id;

        Stub(String repository, long id) {
            this.repository = repository;
            this.id = id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(repository);
            dest.writeLong(id);
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof Stub) && id == ((Stub) o).id && repository.equals(((Stub) o).repository);
        }

        @Override
        public int hashCode() {
            return repository.hashCode() * 31 + (int) (id ^ (id >>> 32));
        }

        @Override
        public String toString() {
            return repository + "#" + id;
        }

        public static final Parcelable.Creator<Stub> CREATOR = new Parcelable.Creator<Stub>() {
            @Override
            public Stub createFromParcel(Parcel source) {
                return new Stub(source.readString(), source.readLong());
            }

            @Override
            public Stub[] newArray(int size) {
                return new Stub[size];
            }
        };
    }
}
