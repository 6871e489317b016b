/*
 * Preference-backed rule store in which each key is a rule id and each value is the rule's JSON
 * text. loadRules parses every entry through the given RuleManager, and saveRule writes one
 * serialized rule under its id.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.storage.PrefsStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public final class RuleStorage extends PrefsStorage{
	
	private Context context;
	private String storageName;
	public RuleStorage(Context context, String name) {
		super(context, name);
		this.context = context.getApplicationContext();
		storageName = name;
	}
	/**
	 * A null manager gives an empty list. A value that cannot be read as a string, or that is
	 * invalid JSON, is skipped without stopping the load. So is any entry that parses to null.
	 */
	public List<RuleEntry> loadRules(RuleManager ruleManager){
		List<RuleEntry> list = new LinkedList<RuleEntry>();
		if (ruleManager!=null) {
			Map<String, ?> map = getAll();
			if (!map.isEmpty()) {
				Set<String> keySet = map.keySet();
				for (String key : keySet) {
					try {
						String value = getString(key, "");
						RuleEntry entry = ruleManager.parseRule(context, key, value);
						if (entry!=null) {
							list.add(entry);
						}
					} catch (ClassCastException e) {
						// not a rule entry, skip it
					} catch (JSONException e) {
						// not a valid rule, skip it
					}
				}
			}
		}
		return list;
	}
	/**
	 * Nothing is written for a null manager, a null rule or an empty id. The store is reached by
	 * name through StorageManagerDelegate, and whatever serializeRule returns, even "", is
	 * committed.
	 */
	public void saveRule(RuleManager ruleManager, RuleEntry ruleEntry){
		if (ruleManager!=null && ruleEntry!=null && !TextUtils.isEmpty(ruleEntry.getId())) {
			Storage storage = (Storage) new StorageManagerDelegate(context).getItem(storageName);
			Storage.Editor edit = storage.edit();
			edit.putString(ruleEntry.getId(), ruleManager.serializeRule(ruleEntry));
			edit.commit();
		}
	}
}
