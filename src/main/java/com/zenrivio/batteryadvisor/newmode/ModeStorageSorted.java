/*
 * Keeps an ordered list of modes in preferences. Each mode is stored under its name, and the key
 * "@@Item@Sort" holds the names joined by commas in list order. saveModes rewrites the whole store
 * and loadModes rebuilds the list in that order.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.PrefsStorage;
import com.intel.android.storage.Storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ModeStorageSorted extends PrefsStorage{

	public ModeStorageSorted(Context context, String name) {
		super(context, name);
	}
	private String[] splitSortOrder(String sortOrder){
		String []result = null;
		if (!TextUtils.isEmpty(sortOrder)) {
			result = sortOrder.split(",");
		}
		return result;
	}
	public void saveModes(List<Mode> modes){
		if (modes != null) {
			Storage.Editor edit = edit();
			edit.clear();
			if (!modes.isEmpty()) {
				StringBuilder builder = new StringBuilder();
				for (Mode mode : modes) {
					edit.putString(mode.getName(), mode.serialize());
					builder.append(mode.getName());
					builder.append(",");
				}
				if (builder.length()>0) {
					builder.deleteCharAt(builder.length()-1);
				}
				edit.putString("@@Item@Sort", builder.toString());
			}
			edit.commit();
		}
	}
	/**
	 * Names with no stored text, or text that parses to null, are skipped. An exception returns
	 * the modes read so far.
	 */
	public List<Mode> loadModes(){
		List<Mode> result = new ArrayList<Mode>();
		try {
			Map<String, ?> count = getAll();
			String []ss = splitSortOrder((String) count.get("@@Item@Sort"));
			if (ss!=null && ss.length>0) {
				for (String name : ss) {
					Mode temp = Mode.parse(name,(String) count.get(name));
					if (temp!=null) {
						result.add(temp);
					}
				}
			}
		} catch (Exception e) {
			LogFacade.verbose("ModeStorageSorted", "",e);
		}
		return result;
	}
}
