/*
 * Builds an AssetManager for a file path through reflection: the static block looks up
 * AssetManager's no-argument constructor and its addAssetPath(String) method once, and
 * createAssetManager instantiates one and adds the path.
 */
package com.zenrivio.plugin;

import android.content.res.AssetManager;

import com.intel.android.logging.LogFacade;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

final class AssetManagerProxy {

    private static Constructor<AssetManager> constructor = null;

    private static Method addAssetPathMethod = null;

    static {
        try {
            constructor = AssetManager.class.getDeclaredConstructor();
            addAssetPathMethod = AssetManager.class.getDeclaredMethod("addAssetPath",
                    String.class);
        } catch (Exception e) {
            /**
             * IGNORE
             */
        }
    }

    /**
     * Returns null, after logging, when construction fails; if only addAssetPath fails, the
     * already created instance is still returned.
     */
    public static AssetManager createAssetManager(String path) {
        AssetManager assetManager = null;

        try {
            assetManager = constructor.newInstance();
            addAssetPathMethod.invoke(assetManager, path);
        } catch (Exception e) {
            LogFacade.info("AssetManagerProxy", "newInstance()", e);
        }

        return assetManager;
    }
}
