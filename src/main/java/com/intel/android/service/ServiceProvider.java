/*
 * Supplies items to ServiceManager and maps alias names to service names.
 */
package com.intel.android.service;

import java.util.Collection;

public interface ServiceProvider {
	public Collection<Object> getProvidedItems();
	public String resolveAlias(String name);
}
