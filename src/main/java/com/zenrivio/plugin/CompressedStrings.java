/*
 * Keeps strings and string arrays parsed from two XML resources, a base set and an overrides set,
 * with the overrides merged into the base maps in place. load parses both and reloadOverrides
 * parses only the overrides. Each first undoes the current merge where needed, swaps in the new
 * parse results, merges again and clears the String[] cache. A merge swaps the displaced values
 * into the override maps, and that swap is what lets a later merge undo it. No method
 * synchronizes, so calls must come from one thread or be guarded by the caller.
 */
package com.zenrivio.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.SparseArray;

import com.intel.android.logging.LogFacade;
import com.zenrivio.resources.ResourceIds;

final class CompressedStrings {

    /**
     * The merged view: base values with overrides applied. Readers see only this map and
     * stringArrays.
     */
    private SparseArray<CharSequence> strings = new SparseArray<CharSequence>();

    private SparseArray<CharSequence[]> stringArrays = new SparseArray<CharSequence[]>();

    /**
     * Between merges this holds the displaced base values (or null for keys the overrides added),
     * not the override values themselves.
     */
    private SparseArray<CharSequence> overrideStrings = new SparseArray<CharSequence>();

    private SparseArray<CharSequence[]> overrideStringArrays = new SparseArray<CharSequence[]>();

    /**
     * String[] copies built on demand from stringArrays; every reload clears it so stale copies
     * are not served.
     */
    private final SparseArray<String[]> stringArrayCache = new SparseArray<String[]>();
   
    private final Context context;
    
    private final Resources resources;

    /**
     * Key of the last base parse that was taken in; baseFilter compares against it.
     */
    protected String baseKey = null;

    protected String overrideKey = null;

    public CompressedStrings(Context context, Resources resources) {
        // Keeps the application context rather than the one passed in.
        this.context = context.getApplicationContext();
        this.resources = resources;
    }

    /**
     * WARNING!
     *
     * This method is not thread safe! The 'overrides' array is modified: it receives the
     * values it replaced (or null for added keys), so a second call undoes the merge.
     */
    @SuppressLint("NewApi")
    private static <E> void mergeSparseArrays(
            SparseArray<E> strings, SparseArray<E> overrides) {

        // merge overrides (or remove original if override value is 'null')
        for (int i = overrides.size() - 1; i >= 0; --i) {
            // Example: strings {1:"a"}, overrides {1:"b", 2:"c"}. After one call, strings is
            // {1:"b", 2:"c"} and overrides is {1:"a", 2:null}; a second call puts back "a",
            // removes key 2 because its value is null, and leaves overrides as {1:"b", 2:"c"}
            // again.
            int id = overrides.keyAt(i);
            E val = overrides.valueAt(i);

            int index = strings.indexOfKey(id);

            if (index >= 0) {
                overrides.setValueAt(i, strings.valueAt(index));

                if (val != null) {
                    strings.setValueAt(index, val);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    strings.removeAt(index);
                } else {
                    strings.delete(id);
                }
            } else {
                // Put property without change
                overrides.setValueAt(i, null);
                // The slot is set to null so that the next merge removes the added key instead of
                // restoring a value.
                strings.put(id, val);
            }
        }
    }

    public CharSequence getCompressedString(int id) {
        return strings.get(id);
    }

    /**
     * Note, this method is NOT thread safe!!!
     */
    public void load() {
        boolean baseLoaded = true;
        boolean overrideLoaded = true;
        CompressedStringParser base = new CompressedStringParser(context);
        XmlResourceParser xml = resources
                .getXml(ResourceIds.xml.compressed_strings);
        try {
            baseLoaded = base.parse(xml, baseFilter);
        } catch (Exception e) {
            LogFacade.info("CompressedStrings", "load base strings", e);
        }
        xml.close();
        CompressedStringParser overrides = new CompressedStringParser(context);
        xml = resources.getXml(ResourceIds.xml.string_overrides);
        try {
            overrideLoaded = overrides.parse(xml, overrideFilter);
        } catch (Exception e) {
            LogFacade.info("CompressedStrings", "load overlay strings", e);
        }
        xml.close();
        // When neither parse reports it was loaded, all maps, keys and the cache stay as they
        // were.
        if (baseLoaded || overrideLoaded) {
            // When exactly one set was loaded, the current merge is undone first, so the set being
            // kept goes back to its unmerged values before the other set is replaced.
            if (!baseLoaded || !overrideLoaded) {
                mergeSparseArrays(strings, overrideStrings);
                mergeSparseArrays(stringArrays, overrideStringArrays);
            }
            if (baseLoaded) {
                baseKey = base.getKey();
                strings = base.getStrings();
                stringArrays = base.getStringArrays();
            }
            if (overrideLoaded) {
                overrideKey = overrides.getKey();
                overrideStrings = overrides.getStrings();
                overrideStringArrays = overrides.getStringArrays();
            }
            // Merges whichever maps are now current. When both sets were loaded, the old merged
            // maps are replaced outright and need no undo.
            mergeSparseArrays(strings, overrideStrings);
            mergeSparseArrays(stringArrays, overrideStringArrays);
            stringArrayCache.clear();
        }
    }

    /**
     * Note, this method is NOT thread safe!!!
     */
    public void reloadOverrides() {
        CompressedStringParser base;
        XmlResourceParser xml;
        base = new CompressedStringParser(context);
        // Parses without a filter, so the overrides are always taken from this parse.
        xml = resources.getXml(ResourceIds.xml.string_overrides);
        try {
            base.parse(xml, null);
        } catch (Exception e) {
            LogFacade.info("CompressedStrings", "onAssetsChanged()", e);
        }
        xml.close();
        // Undoes the current merge so strings holds plain base values again before the old
        // override maps are dropped.
        mergeSparseArrays(strings, overrideStrings);
        mergeSparseArrays(stringArrays, overrideStringArrays);
        overrideKey = base.getKey();
        overrideStrings = base.getStrings();
        overrideStringArrays = base.getStringArrays();
        // Applies the newly parsed overrides on top of the restored base values.
        mergeSparseArrays(strings, overrideStrings);
        mergeSparseArrays(stringArrays, overrideStringArrays);
        stringArrayCache.clear();
    }

    /**
     * Note, this method is NOT thread safe!!!
     */
    public CharSequence[] getCompressedStringArray(int id) {
        return stringArrays.get(id);
    }

    /**
     * Note, this method is NOT thread safe!!!
     */
    public void clearStringArrayCache() {
        stringArrayCache.clear();
    }

    /**
     * Note, this method is NOT thread safe!!!
     */
    public String[] getCachedStringArray(int id) {
        // The returned array is the cached instance, shared with later callers until the cache is
        // cleared by load, reloadOverrides or clearStringArrayCache.
        String[] out = stringArrayCache.get(id);
        if (out == null) {
            CharSequence[] arr = stringArrays.get(id);
            if (arr != null) {
                out = new String[arr.length];
                int i = 0;
                for (CharSequence seq : arr) {
                    out[i++] = seq.toString();
                }
                stringArrayCache.put(id, out);
            }
        }
        return out;
    }

    /**
     * Matches only when the key equals a non-null baseKey; it is given to the parser for the base
     * file.
     */
    private final CompressedStringParser.StringFilter baseFilter = new CompressedStringParser.StringFilter() {
        @Override
        public boolean matches(final String key) {
            return baseKey != null && key != null && baseKey.equals(key);
        }
    };

    /**
     * The same check against overrideKey, used when load parses the overrides file.
     */
    private final CompressedStringParser.StringFilter overrideFilter = new CompressedStringParser.StringFilter() {
        @Override
        public boolean matches(final String key) {
            return overrideKey != null && key != null && overrideKey.equals(key);
        }
    };

}
