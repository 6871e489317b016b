package com.intel.android.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Copy-on-write list for listeners and other registered items. An item is held once; a snapshot
 * is a fixed copy that later changes do not touch. With a comparator the items stay sorted, and an
 * item goes after those that compare equal to it.
 */
public class SnapshotList<T> {
    private final Comparator<? super T> comparator;
    private volatile List<T> items;

    public SnapshotList() {
        this(0);
    }

    public SnapshotList(int capacity) {
        this.comparator = null;
        this.items = Collections.unmodifiableList(new ArrayList<T>(capacity));
    }

    public SnapshotList(Comparator<? super T> comparator) {
        this.comparator = comparator;
        this.items = Collections.emptyList();
    }

    public synchronized boolean add(T item) {
        if (items.contains(item)) {
            return false;
        }
        final ArrayList<T> copy = new ArrayList<T>(items.size() + 1);
        copy.addAll(items);
        int index = copy.size();
        if (comparator != null) {
            while (index > 0 && comparator.compare(copy.get(index - 1), item) > 0) {
                --index;
            }
        }
        copy.add(index, item);
        items = Collections.unmodifiableList(copy);
        return true;
    }

    public synchronized boolean remove(Object item) {
        if (!items.contains(item)) {
            return false;
        }
        final ArrayList<T> copy = new ArrayList<T>(items);
        copy.remove(item);
        items = Collections.unmodifiableList(copy);
        return true;
    }

    /**
     * Puts newItem in oldItem's place; returns false, changing nothing, when oldItem is absent.
     */
    public synchronized boolean replace(T oldItem, T newItem) {
        final int index = items.indexOf(oldItem);
        if (index < 0) {
            return false;
        }
        final ArrayList<T> copy = new ArrayList<T>(items);
        copy.set(index, newItem);
        items = Collections.unmodifiableList(copy);
        return true;
    }

    public synchronized void clear() {
        items = Collections.emptyList();
    }

    public boolean contains(Object item) {
        return items.contains(item);
    }

    public int size() {
        return items.size();
    }

    public List<T> getSnapshot() {
        return items;
    }
}
