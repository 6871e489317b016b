package com.zenrivio.wsstorage;

/**
 * One buddy row as read by StateManager.getBuddies: the row id and the values
 * { name, number, tag }.
 */
public class BuddyEntry {
	private final long id;
	private final String[] values;

	/**
	 * @param id the row id as read from the cursor
	 */
	public BuddyEntry(String id, String[] values) {
		this.id = Long.parseLong(id);
		this.values = values;
	}

	public long getId() {
		return id;
	}

	/**
	 * @param index 0 name, 1 number, 2 tag
	 */
	public String getValue(int index) {
		return values[index];
	}
}
