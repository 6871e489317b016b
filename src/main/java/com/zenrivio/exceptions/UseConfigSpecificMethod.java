package com.zenrivio.exceptions;

/**
 * Thrown by ConfigManager.getSpecificConfigValue when a setting has no value of its own, so the
 * caller has to use the typed getter of that setting instead. Unchecked, as several callers use
 * the generic setters outside any try.
 */
public class UseConfigSpecificMethod extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UseConfigSpecificMethod(String configName) {
		super(configName);
	}
}
