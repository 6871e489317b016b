/*
 * Preference-backed store in which each key is a mode name and each value is that mode's
 * serialized text. getModes parses every entry into a map keyed by the parsed name. onUpgrade
 * deletes three fixed keys before running the base upgrade.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.PrefsStorage;
import com.intel.android.storage.Storage;

import java.util.HashMap;
import java.util.Map;

public final class ModeStorage extends PrefsStorage{
	private Context context;
	private String storageName;
	public ModeStorage(Context context, String name) {
		super(context, name);
		this.context = context.getApplicationContext();
		storageName = name;
	}
	@Override
	public void onUpgrade(int oldVersion, int newVersion) {
		Storage.Editor edit = edit();
		edit.remove("SaveMode");
		edit.remove("SemiManualMode");
		edit.remove("ManualSaveMode");
		edit.commit();
		super.onUpgrade(oldVersion, newVersion);
	}
	public Map<String, Mode> getModes(){
		Map<String, Mode> result = new HashMap<String, Mode>();
		try {
			Map<String, ?> map = getAll();
			for (Map.Entry<String,?> entry : map.entrySet()) {
				// Entries that parse to null are skipped. A thrown exception, such as a non-string
				// value, ends the scan and returns what was parsed so far.
				Mode temp = Mode.parse(entry.getKey(), (String)entry.getValue());
				if (temp!=null) {
					result.put(temp.getName(), temp);
				}
			}
		} catch (Exception e) {
			LogFacade.verbose("ModeStorage", "", e);
		}
		return result;
	}
}
