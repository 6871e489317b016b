package com.zenrivio.utils;

import android.content.Context;

/**
 * A restriction a component config checks before a feature counts as available
 * (MSSComponentConfig stops at the first check that is not allowed).
 */
public interface FeatureCheck {
    boolean isAllowed(Context context);
}
