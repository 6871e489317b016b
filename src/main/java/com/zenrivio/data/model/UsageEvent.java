/*
 * Records one moment of app usage. It holds the wall-clock and elapsed-realtime timestamps taken
 * at construction, the tracked top-app change, a force-save flag, and the foreground package,
 * label and active state, which can be set later. toString writes only the track, flag and
 * timestamps as JSON.
 */
package com.zenrivio.data.model;

import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.zenrivio.data.sdk.DateUtils;

public class UsageEvent {
	private boolean forceSave = false;

	/**
	 * Both constructors make this non-null, so getTopAppNewId and toString never hit a null track.
	 */
	private PackageState topAppTrack = null;

	/**
	 * Both clocks are read when the object is built, so an event made early and filled later keeps
	 * its creation time.
	 */
	private long timeMillis = System.currentTimeMillis();
	/**
	 * Counts from boot and is not changed by wall-clock adjustments, so events can still be
	 * ordered after the user changes the time.
	 */
	private long elapsedRealtime = SystemClock.elapsedRealtime();

	private boolean active = true;
	private String foregroundPkg;
	private String foregroundLabel;

	public UsageEvent() {
		topAppTrack = new PackageState();
	}

	public UsageEvent(PackageState trackApp, boolean bForceSave) {
		// A null track is replaced by an empty one whose ids are 0 and whose names are empty.
		if (trackApp != null) {
			this.topAppTrack = trackApp;
		} else {
			this.topAppTrack = new PackageState();
		}
		this.forceSave = bForceSave;
	}

	public int getTopAppNewId() {
		return topAppTrack.newId;
	}

	public void setForegroundPkg(String pkg) {
		this.foregroundPkg = pkg;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getTime() {
		return timeMillis;
	}

	public void setForegroundLabel(String label) {
		this.foregroundLabel = label;
	}

	public long getElapsedRealtime() {
		return elapsedRealtime;
	}

	public boolean isForceSave() {
		return forceSave;
	}

	public String getForegroundPkg() {
		return foregroundPkg;
	}

	public String getForegroundLabel() {
		return foregroundLabel;
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public String toString() {
		String formatedDate = DateUtils.format("yyyy-MM-dd hh:mm:ss", getTime()).toString();
		JsonObject jsonObj = new JsonObject();
		// The track is added as its own JSON text, so it appears as an escaped string, not a
		// nested object.
		jsonObj.addProperty("TopAppTrack", topAppTrack.toString());
		jsonObj.addProperty("ForceSave", isForceSave());
		jsonObj.addProperty("Time", formatedDate);
		jsonObj.addProperty("ElapsedRealtime", getElapsedRealtime());
		return jsonObj.toString();
	}
}
