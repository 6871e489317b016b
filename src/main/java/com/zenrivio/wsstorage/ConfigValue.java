package com.zenrivio.wsstorage;

/**
 * One row of the name_value table: the setting name, its value as text and the type name it was
 * stored with.
 */
public class ConfigValue {
	private final String name;
	private final String value;
	private final String type;

	public ConfigValue(String name, String value, String type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return value;
	}
}
