/*
 * Pairs an ID with a name.
 */
package com.zenrivio.control;

public class ScanItem {
	private long id = 0;
	private String name = null;
	
	/**
	 * Both values are fixed at construction; there are no setters.
	 */
	public ScanItem(long id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
}
