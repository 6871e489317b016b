/*
 * Keeps the full app list and the current filtered view, guarded by lock, and replaces the view
 * with a case-insensitive substring match on app names.
 */
package com.zenrivio.ap.data;

import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;

import java.util.ArrayList;

public abstract class AppDataFilter extends DataFilter {
	protected ArrayList<AppData> allData = new ArrayList<AppData>();
	/**
	 * Stays null until doFilter or a subclass's load assigns it.
	 */
	protected ArrayList<AppData> filteredData;
	protected Object lock = new Object();

	public ArrayList<AppData> getFilteredData() {
		return filteredData;
	}

	@Override
	protected void doFilter(String keywords) {
		if (LogFacade.isLoggable("AppDataFilter", Log.DEBUG)) {
			LogFacade.debug("AppDataFilter", "doFilter: " + keywords);
		}

		synchronized (lock) {
			// Null or empty keywords restore allData itself. "mail" matches "Gmail" once both are
			// uppercased, and apps with an empty name never match.
			if (TextUtils.isEmpty(keywords)) {
				filteredData = allData;
			} else {
				keywords = keywords.toUpperCase();
				ArrayList<AppData> list = new ArrayList<AppData>();
				for (AppData info : allData) {
					String title = info.appName;
					if (TextUtils.isEmpty(title)) {
						continue;
					}

					if (title.toUpperCase().contains(keywords)) {
						list.add(info);
					}
				}

				filteredData = list;
			}
		}
	}
}
