/*
 * Puts AppConfigStore behind the Storage interface under the name legacy.policy_manager, so
 * generic storage readers and editors reach the older policy store. Boolean, long, string and
 * contains lookups go straight to a fresh AppConfigStore, and edits go through
 * LegacyPolicyUpdater, which stores each value according to its type. PTImei and ApplicationName
 * use the encrypted string calls for both reading and writing, so both places must keep the same
 * key list.
 */
package com.zenrivio.fw.ws;

import android.content.Context;
import android.util.Log;

import com.intel.android.attributes.AttributesManagerDelegate;
import com.intel.android.logging.LogFacade;
import com.intel.android.storage.BaseEditor;
import com.intel.android.storage.SettingBatchWriter;
import com.intel.android.storage.Storage;
import com.ixsarix.dataStorage.AppConfigStore;

import java.util.Map;

public class LegacyPolicyProvider implements Storage {
	private final Context appContext;
	
	public LegacyPolicyProvider(Context context) {
		appContext = context.getApplicationContext();
	}
	
	@Override
	public String getName() {
		return "legacy.policy_manager";
	}
	
	@Override
	public boolean getBoolean(String key, boolean defValue) {
		return getUri().getBoolean(key, defValue);
	}
	
	@Override
	public int getInt(String key, int defValue) {
		return defValue;
	}
	
	@Override
	public long getLong(String key, long defValue) {
		return getUri().getLong(key, defValue);
	}
	
	@Override
	public String getString(String key, String defValue) {
		AppConfigStore db = getUri();
		// Must match the key list in commitValues; otherwise a key written encrypted would be read
		// back through the plain string call.
		if ("PTImei".equals(key) || 
				"ApplicationName".equals(key))
			return db.getEncryptedString(key, defValue);
		return db.getString(key, defValue);
	}
	
	@Override
	public boolean contains(String key) {
		AppConfigStore db = getUri();
		return db.contains(key);
	}
	
	@Override
	public boolean isEmpty() {
		return true;
	}
	
	@Override
	public void addListener(Listener listener) {
		//nop
	}
	
	@Override
	public void removeListener(Listener listener) {
		//nop
	}
	
	@Override
	public Editor edit() {
		return new LegacyPolicyUpdater();
	}
	
	@Override
	public void clear() {
		//nop
	}
	
	@Override
	public void onUpgrade(int oldVersion, int newVersion) {
		// Runs only when upgrading from version 0. It copies the attribute set stored under this
		// provider's own name into storage and commits it once.
		if (oldVersion == 0) {
			SettingBatchWriter writer = new SettingBatchWriter(appContext);
			AttributesManagerDelegate manager = new AttributesManagerDelegate(appContext);
			writer.writeBatch("legacy.policy_manager", manager.getAttributes("legacy.policy_manager"), true);
			writer.commitAll();
		}
	}
	
	private AppConfigStore getUri() {
		return AppConfigStore.initBuddyUri(appContext);
	}
	
	private final class LegacyPolicyUpdater extends BaseEditor {
		@Override
		protected boolean commitValues(boolean replace, Map<String,Object> valuesToCommit) {
			AppConfigStore db = getUri();
			for(Map.Entry<String,Object> item : valuesToCommit.entrySet()) {
				String key = item.getKey();
				Object value = item.getValue();

				// Null values are skipped, so putting null leaves the stored value unchanged.
				if(value == null) 
					continue;
				// Only String, Boolean and Long values are stored. Any other type, such as an
				// Integer, is only logged when WARN logging is on, and the loop moves on to the
				// next entry.
				if (value instanceof String) {
					if ("PTImei".equals(key) ||
							"ApplicationName".equals(key)) 
					    db.setEncryptedString(key, (String)value);
					else
					    db.setString(key, (String)value);
				}
				else if(value instanceof Boolean)
					db.setBoolean(key, (Boolean)value);
				else if(value instanceof Long)
					db.setLong(key, (Long)value);
				else if (LogFacade.isLoggable("LegacyPolicyManager", Log.WARN)) {
					LogFacade.warn("LegacyPolicyManager", "Tried to update " +
						key + " with " + value.toString());
				}
			}
			// Returns true even when some entries were skipped or only logged.
			return true;
		}
		
		@Override
		public Storage getStorage() {
			return LegacyPolicyProvider.this;
		}
	}
}
