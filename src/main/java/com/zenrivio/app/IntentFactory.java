package com.zenrivio.app;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intents the app sends to its own screens and services: the action is resolved
 * inside this package only.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    public static Intent createIntent(Context context, String action) {
        return new Intent(action).setPackage(context.getPackageName());
    }

    /**
     * An explicit intent for the given component class of this app.
     */
    public static Intent forClass(Context context, Class<?> cls) {
        return new Intent(context, cls);
    }
}
