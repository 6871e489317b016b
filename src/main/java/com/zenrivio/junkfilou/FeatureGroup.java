/*
 * Answers whether a set of named features, given as one pipe-separated string, are enabled,
 * visible or premium, asking the service through JunkFilouDelegate one feature at a time. The
 * any-checks stop at the first hit and answer true for an empty list. The all-check stops at the
 * first non-premium feature and answers false for an empty list.
 */
package com.zenrivio.junkfilou;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.util.ArrayUtils;

import java.util.regex.Pattern;

public final class FeatureGroup {
	/**
	 * Splits on a literal '|': "a|b" gives ["a","b"], and trailing empty parts are dropped, so
	 * "a|" gives ["a"].
	 */
	private static final Pattern SEPARATOR_PATTERN = Pattern.compile("\\|");
	private static final String[] DEFAULT_FEATURES = ArrayUtils.EMPTY_STRING_ARRAY;

	/**
	 * Has no context and no features, so its checks return their empty-list answers without
	 * reaching the service.
	 */
	public static final FeatureGroup INSTANCE = new FeatureGroup();

	private final Context context;
	private final String[] features;

	private FeatureGroup() {

		context = null;
		features = DEFAULT_FEATURES;
	}

	public FeatureGroup(final Context context, final String featureString) {
		// The context must not be null; only its application context is kept.
		this.context = context.getApplicationContext();
		if (!TextUtils.isEmpty(featureString)) {
			features = SEPARATOR_PATTERN.split(featureString);
		} else {
			features = DEFAULT_FEATURES;
		}
	}

	public boolean anyFeatureVisible() {
		boolean shouldShow = true;
		final String[] currentFeatures = getFeatures();
		if (null != currentFeatures && currentFeatures.length > 0) {
			shouldShow = false;
			final JunkFilouApi filouApi = new JunkFilouDelegate(context);
			for (final String feature : currentFeatures) {
				if (filouApi.isFeatureVisible2(feature)) {
					shouldShow = true;
					break;
				}
			}
		}
		return shouldShow;
	}

	public boolean anyFeatureEnabled() {
		boolean shouldShow = true;
		final String[] currentFeatures = getFeatures();
		if (null != currentFeatures && currentFeatures.length > 0) {
			shouldShow = false;
			final JunkFilouApi filouApi = new JunkFilouDelegate(context);
			for (final String feature : getFeatures()) {
				if (filouApi.isFeatureEnabled2(feature)) {
					shouldShow = true;
					break;
				}
			}
		}
		return shouldShow;
	}

	public boolean allFeaturesPremium() {
		boolean shouldShow = false;
		final String[] currentFeatures = getFeatures();
		if (null != currentFeatures && currentFeatures.length > 0) {
			shouldShow = true;
			final JunkFilouApi filouApi = new JunkFilouDelegate(context);
			for (final String feature : getFeatures()) {
				if (!filouApi.isFeaturePremium2(feature)) {
					shouldShow = false;
					break;
				}
			}
		}
		return shouldShow;
	}

	public String[] getFeatures() {
		return features;
	}
}
