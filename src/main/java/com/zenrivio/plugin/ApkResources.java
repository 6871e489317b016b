/*
 * Serves resources from a separately loaded package by mapping each incoming id through the
 * resourceIds table to the package's own id and delegating to the BaseResources superclass. Every
 * method except getMovie and openRawResource(int) does this mapping; those two pass the id through
 * unchanged. An id with no mapping, and any exception from the delegated lookup, both end in a
 * null result (logged for the mapped methods), so callers see null rather than a failure.
 * Drawables stored as XML files are inflated directly, and getDrawable caches them as weak
 * references to their constant state. reset and updateConfiguration empty that cache, and one
 * TypedValue is reused across drawable lookups through an atomic reference.
 */
package com.zenrivio.plugin;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;

import com.intel.android.logging.LogFacade;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

final class ApkResources extends BaseResources implements PluginResourceProvider {

    /**
     * Tag passed to every LogFacade call in this class.
     */
    private static final String LOG_TAG = "ApkResources";
    
    /**
     * Supplies the display metrics and configuration for the superclass, and is the Resources used
     * to inflate XML drawables and to build new drawables from cached constant states.
     */
    private final Resources resources;    

    /**
     * Keyed by the mapped package id, not the incoming id. Weak references let a constant state be
     * collected when nothing else holds it; a cleared entry is removed the next time getDrawable
     * looks it up. All access synchronizes on this array.
     */
    private final SparseArray<WeakReference<Drawable.ConstantState>> drawableCache = new SparseArray<WeakReference<Drawable.ConstantState>> ();
    /**
     * Maps incoming ids to package ids. SparseIntArray.get returns 0 for a missing key, so 0 is
     * the "not found" marker checked throughout the class.
     */
    private final SparseIntArray resourceIds;

    /**
     * Holds at most one spare TypedValue. getAndSet(null) hands it to one caller at a time; a
     * concurrent caller finds null and allocates its own, and the value is put back with set once
     * the lookup is done.
     */
    private final AtomicReference<TypedValue> tempValue = new AtomicReference<TypedValue> ();
    
    /**
     * The assets and resources must describe the same package that resourceIds maps into, since
     * every mapped id is resolved against them.
     */
    public ApkResources(AssetManager assets, Resources resources, SparseIntArray resourceIds) {
        super(assets, resources.getDisplayMetrics(), resources.getConfiguration(), true);
        this.resources = resources;
        this.resourceIds = resourceIds;
    }

    /**
     * Inflates an XML drawable from the file, cookie and configuration
     * already resolved into the given TypedValue.
     */
    private final Drawable loadXmlDrawable2(int id, TypedValue value) {
        // Stays null on any failure, which makes the caller fall back to super.getDrawable.
        Drawable drawable = null;
        try {
            // value.string is the resolved file path and value.assetCookie identifies which asset
            // source holds it; both are only meaningful after getValue(id, value, true) has filled
            // the value.
            XmlResourceParser parser = loadXmlResourceParser(value.string.toString(),
                    id, value.assetCookie, "drawable");
            drawable = Drawable.createFromXml(resources, parser);
            // The parser is closed only on success; if createFromXml throws, the catch block below
            // runs without closing it.
            parser.close();
            // Copies the configuration-change mask from the resolved value onto the drawable, the
            // same way framework-loaded drawables carry it.
            drawable.setChangingConfigurations(value.changingConfigurations);
        } catch (Exception e) {
            // Logged only when LogFacade reports the tag loggable at that level; the exception is
            // swallowed either way.
            if (LogFacade.isLoggable(LOG_TAG, 5)) {
                LogFacade.info(LOG_TAG, "loadXmlDrawable(" + id + ", " + value + ")", e);
            }
            drawable = null;
        }

        return drawable;
    }    

    /**
     * 清除缓存的图片
     */
    private final void clearDrawableCache() {
        if (drawableCache != null) {
            // Takes the same lock getDrawable uses, so a clear cannot interleave with a
            // lookup-then-delete or a put.
            synchronized (drawableCache) {
                drawableCache.clear();
            }
        }
    }
    
    /**
     * Returns a boxed Boolean so that null can mean "no overlay value", distinct from false. For
     * example, if resid 0x7f050001 is absent from resourceIds, get returns 0, the lookup is
     * skipped and null comes back.
     */
    @Override
    public Boolean getOverlayBoolean(int resid) {

        int id = resourceIds.get(resid);

        Boolean b = null;

        if (id != 0) {
            try {
                b = super.getBoolean(id);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getBoolean(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }
            }
        }

        return b;
    }

    /**
     * base and pbase pass through unchanged to super.getFraction; only the resource id is mapped.
     */
    @Override
    public Float getOverlayFraction(int resid, int base, int pbase) {

        int id = resourceIds.get(resid);

        Float f = null;

        if (id != 0) {
            try {
                f = super.getFraction(id, base, pbase);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getFraction(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }

            }
        }

        return f;
    }

    /**
     * 有缓存的时候，重置缓存
     */
    @Override
    public void reset() {
        // Only the drawable cache holds state here, so a reset is a cache clear.
        clearDrawableCache();
    }

    /**
     * Returns null when the id is unmapped or the lookup throws, otherwise the package's integer
     * value.
     */
    @Override
    public Integer getOverlayInteger(int resid) {

        int id = resourceIds.get(resid);

        Integer i = null;

        if (id != 0) {
            try {
                i = super.getInteger(id);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getInteger(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }

            }
        }

        return i;
    }

    /**
     * The color comes from the superclass lookup on the mapped id; failure gives null, not a
     * default color.
     */
    @Override
    public Integer getOverlayColor(int resid) {

        int id = resourceIds.get(resid);

        Integer i = null;

        if (id != 0) {
            try {
                i = super.getColor(id);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getColor(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }
            }
        }

        return i;
    }

    /**
     * Returns the raw dimension as a Float, or null on a missing mapping or failed lookup.
     */
    @Override
    public Float getOverlayDimension(int resid) {

        int id = resourceIds.get(resid);

        Float f = null;

        if (id != 0) {
            try {
                f = super.getDimension(id);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getDimension(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }
            }
        }
        return f;
    }

    /**
     * Same mapping and null-on-failure pattern, using the pixel-offset conversion of the
     * dimension.
     */
    @Override
    public Integer getOverlayDimensionPixelOffset(int resid) {

        int id = resourceIds.get(resid);

        Integer i = null;

        if (id != 0) {
            try {
                i = super.getDimensionPixelOffset(id);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getDimensionPixelOffset(" + Integer.toHexString(id)
                            + "[" + Integer.toHexString(resid) + "])", e);
                }
            }
        }

        return i;
    }

    /**
     * Same pattern, using the pixel-size conversion of the dimension.
     */
    @Override
    public Integer getOverlayDimensionPixelSize(int resid) {
        
        int id = resourceIds.get(resid);

        Integer i = null;

        if (id != 0) {
            try {
                i = super.getDimensionPixelSize(id);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getDimensionPixelSize(" + Integer.toHexString(id)
                            + "[" + Integer.toHexString(resid) + "])", e);
                }
            }
        }

        return i;
    }

    /**
     * The returned parser belongs to the caller, who must close it; null means the id was unmapped
     * or loading failed.
     */
    @Override
    public XmlResourceParser getAnimation(int resid) {
        
        int id = resourceIds.get(resid);

        XmlResourceParser x = null;

        if (id != 0) {
            try {
                x = super.getAnimation(id);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getAnimation(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }
            }
        }

        return x;
    }

    /**
     * Returns null rather than throwing when the color state list cannot be found.
     */
    @Override
    public ColorStateList getColorStateList(int resid) {
        int id = resourceIds.get(resid);

        ColorStateList cl = null;

        if (id != 0) {
            try {
                cl = super.getColorStateList(id);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getColorStateList(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }

            }
        }

        return cl;
    }

    /**
     * Lookup order: mapping, then the drawable cache, then XML inflation of a resolved .xml file,
     * then the superclass drawable loader. Returns null if the id is unmapped or any step throws.
     */
    @Override
    public Drawable getDrawable(int resid) {

        Drawable drawable = null;

        int id = resourceIds.get(resid);

        // An unmapped id returns before the cache lock is taken.
        if (id == 0) // resource id is not found
        {
            return drawable;
        }

        try {
            // A live cached constant state yields a fresh Drawable on each call, so callers never
            // share one instance; a cleared reference is deleted and the lookup continues as a
            // miss.
            synchronized (drawableCache) {
                // uses cache only for xml drawables.

                WeakReference<Drawable.ConstantState> cs = drawableCache.get(id);

                if (cs != null) {
                    Drawable.ConstantState cst = cs.get();
                    if (cst != null) {
                        return cst.newDrawable(resources);
                    } else {
                        drawableCache.delete(id);
                    }
                }
            }

            // We need to check the resource type may be for XML resources
            // After check the resource, we try to get the value to check
            // it ends with "xml", so we can cache it.
            TypedValue value = tempValue.getAndSet(null);
            if (value == null) {
                value = new TypedValue();
            }

            // Resolving references (true) makes value.string the final file path, so an alias to
            // an XML drawable is still recognised below.
            super.getValue(id, value, true);

            if (value.string != null) {
                // Only values whose path ends in ".xml" are inflated here and cached; other
                // values, such as bitmap files, fall through to super.getDrawable.
                if (value.string.toString().endsWith(".xml")) {
                    drawable = loadXmlDrawable2(id, value);

                    if (drawable != null) {
                        synchronized (drawableCache) {
                            // If getConstantState returns null, the stored reference holds null
                            // and is deleted on the next lookup, so that drawable is effectively
                            // never served from the cache.
                            drawableCache.put(id, new WeakReference<Drawable.ConstantState>(drawable
                                    .getConstantState()));
                        }
                    }
                }
            }

            // Returns the TypedValue for reuse. If an exception was thrown above, this line is
            // skipped and the next caller allocates a new one.
            tempValue.set(value);

            // if no xml drawable was loaded, try to get it directly
            if (drawable == null) {
                // Also covers an XML file whose inflation failed, because loadXmlDrawable2 returns
                // null in that case.
                drawable = super.getDrawable(id);
            }

        } catch (Exception e) {
            if (LogFacade.isLoggable(LOG_TAG, 5)) {
                LogFacade.info(LOG_TAG, "getDrawable(" + Integer.toHexString(id) + "["
                        + Integer.toHexString(resid) + "])", e);
            }
            drawable = null;
        }

        return drawable;
    }

    /**
     * Works like getDrawable without the cache. The density only reaches the superclass fallback,
     * so an XML drawable is inflated without using it.
     */
    @Override
    public Drawable getDrawableForDensity(int resid, int density) {

        Drawable drawable = null;

        int id = resourceIds.get(resid);

        if (id == 0) // resource id is not found
        {
            return drawable;
        }

        try {
            // Borrows the shared TypedValue the same way getDrawable does.
            TypedValue value = tempValue.getAndSet(null);
            if (value == null) {
                value = new TypedValue();
            }

            super.getValue(id, value, true);

            if (value.string != null) {
                if (value.string.toString().endsWith(".xml")) {
                    drawable = loadXmlDrawable2(id, value);
                }
            }

            tempValue.set(value);

            // if no xml drawable was loaded, try to get it directly
            if (drawable == null) {
                // Non-XML values, and XML files that failed to inflate, are loaded through the
                // superclass at the requested density.
                drawable = super.getDrawableForDensity(id, density);
            }

        } catch (Exception e) {
            if (LogFacade.isLoggable(LOG_TAG, 5)) {
                // The log label reads "getDrawable" here as well.
                LogFacade.info(LOG_TAG, "getDrawable(" + Integer.toHexString(id) + "["
                        + Integer.toHexString(resid) + "])", e);
            }
            drawable = null;
        }

        return drawable;
    }

    /**
     * The caller owns and must close the returned layout parser.
     */
    @Override
    public XmlResourceParser getLayout(int resid) {
        int id = resourceIds.get(resid);

        XmlResourceParser x = null;

        if (id != 0) {
            try {
                x = super.getLayout(id);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getLayout(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }
            }
        }

        return x;
    }

    /**
     * The id is passed to the superclass without going through resourceIds, and any exception is
     * swallowed silently, giving null.
     */
    @Override
    public Movie getMovie(int id) {

        Movie movie = null;

        try {
            movie = super.getMovie(id);
        } catch (Exception e) {
            // do nothing
        }

        return movie;
    }

    /**
     * Reads the plural text for the quantity and converts it to a String; a null text fails inside
     * the try and gives null.
     */
    @Override
    public String getQuantityString(int resid, int quantity) {
        int id = resourceIds.get(resid);

        String s = null;

        if (id != 0) {
            try {
                s = super.getQuantityText(id, quantity).toString();
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getQuantityString(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }
            }
        }

        return s;
    }

    @Override
    public String getQuantityString(int resid, int quantity, Object... formatArgs)   {
        int id = resourceIds.get(resid);

        String s = null;

        if (id != 0) {
            try {
                CharSequence t = super.getQuantityText(id, quantity);
                // Formats with the current configuration's locale, so locale-sensitive conversions
                // such as %d grouping or %f decimal separators follow the resource locale rather
                // than the JVM default.
                s = String.format(getConfiguration().locale, t.toString(), formatArgs);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getQuantityString(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }
            }
        }

        return s;
    }

    /**
     * Keeps any styling in the returned CharSequence; getQuantityString drops it with toString.
     */
    @Override
    public CharSequence getQuantityText(int resid, int quantity) {

        int id = resourceIds.get(resid);

        CharSequence cs = null;

        if (id != 0) {
            try {
                cs = super.getQuantityText(id, quantity);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getQuantityText(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }
            }
        }

        return cs;
    }

    /**
     * Uses getText and converts to String, so styling spans are lost and a missing string gives
     * null.
     */
    @Override
    public String getString(int resid) {
        int id = resourceIds.get(resid);

        String s = null;

        if (id != 0) {
            try {
                CharSequence t = super.getText(id);
                s = t.toString();
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getString(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }
            }
        }

        return s;

    }

    @Override
    public String getString(int resid, Object... formatArgs) {
        int id = resourceIds.get(resid);

        String s = null;

        if (id != 0) {
            try {
                CharSequence t = super.getText(id);
                // Same locale-aware formatting as getQuantityString; a format mismatch between the
                // text and formatArgs is caught and gives null.
                s = String.format(getConfiguration().locale, t.toString(), formatArgs);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getString(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }
            }
        }

        return s;

    }

    /**
     * Returns the superclass array for the mapped id, or null on any failure.
     */
    @Override
    public String[] getStringArray(int resid) {

        int id = resourceIds.get(resid);

        String[] strings = null;

        if (id != 0) {
            try {
                strings = super.getStringArray(id);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getStringArray(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }
            }
        }

        return strings;
    }

    /**
     * Returns the styled text for the mapped id, or null.
     */
    @Override
    public CharSequence getText(int resid) {

        int id = resourceIds.get(resid);

        CharSequence cs = null;

        if (id != 0) {
            try {
                cs = super.getText(id);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getText(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }
            }
        }

        return cs;
    }

    /**
     * Returns the styled text array for the mapped id, or null.
     */
    @Override
    public CharSequence[] getTextArray(int resid) {

        int id = resourceIds.get(resid);

        CharSequence[] cs = null;

        if (id != 0) {
            try {
                cs = super.getTextArray(id);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getTextArray(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }
            }
        }

        return cs;
    }

    /**
     * The caller must close the returned parser.
     */
    @Override
    public XmlResourceParser getXml(int resid) {

        int id = resourceIds.get(resid);

        XmlResourceParser x = null;

        if (id != 0) {
            try {
                x = super.getXml(id);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "getXml(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }
            }
        }

        return x;
    }
    
    /**
     * Like getMovie, this overload passes the id unmapped and swallows exceptions without logging;
     * the caller must close a non-null stream.
     */
    @Override
    public InputStream openRawResource(int id) {
        InputStream inputStream = null;

        try {
            inputStream = super.openRawResource(id);
        } catch (Exception e) {
            // do nothing
        }

        return inputStream;
    }

    /**
     * The superclass fills the caller's value; the returned stream must be closed by the caller.
     */
    @Override
    public InputStream openRawResource(int resid, TypedValue value) {
        int id = resourceIds.get(resid);

        InputStream i = null;

        if (id != 0) {
            try {
                i = super.openRawResource(id, value);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "openRawResource(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }
            }
        }

        return i;
    }

    /**
     * Returns null when the id is unmapped or the resource cannot be opened as a file descriptor,
     * for example when it is stored compressed.
     */
    @Override
    public AssetFileDescriptor openRawResourceFd(int resid) {
        int id = resourceIds.get(resid);

        AssetFileDescriptor afd = null;

        if (id != 0) {
            try {
                afd = super.openRawResourceFd(id);
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 5)) {
                    LogFacade.info(LOG_TAG, "openRawResourceFd(" + Integer.toHexString(id) + "["
                            + Integer.toHexString(resid) + "])", e);
                }
            }
        }

        return afd;
    }

    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        // The superclass is updated first so that drawables rebuilt after the clear use the new
        // configuration.
        super.updateConfiguration(config, metrics);
        
        // Configuration changes clear the drawable cache
        clearDrawableCache();
    }
}
