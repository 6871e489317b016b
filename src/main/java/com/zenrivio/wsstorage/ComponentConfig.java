package com.zenrivio.wsstorage;

import android.content.Context;

/**
 * A feature switch of the product: whether the feature is enabled (licensed mask plus
 * restrictions), displayed, and premium (not part of the free mask).
 */
public interface ComponentConfig {
	boolean isEnabled(Context context);

	boolean isDisplayed(Context context);

	boolean isPremium(Context context);
}
