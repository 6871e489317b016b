/*
 * A singleton holding rules, each with a condition, action, priority and type, keyed by id. init
 * builds a cache from the base store overlaid by the customized store. A change to the base store
 * rebuilds the cache. parseRule turns stored JSON text into entries using the registered
 * factories, and serializeRule turns entries back into text. updateRule replaces an existing rule
 * by id, saves it to the customized store and, for "auto" rules, notifies listeners on a
 * background handler. Factories must be added before the cache is built, because loading parses
 * through them.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.util.SnapshotList;
import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RuleManager implements Storage.Listener {

	public interface RuleFactory {
		public Condition createCondition(Context context, String rule);
		public Action  createAction (Context context, String rule);
	}

	public interface RuleListener {
		void onRulesLoaded(Collection<RuleEntry> rules);
		void onRulesChanged(Collection<RuleEntry> rules);
		void onRuleUpdated(RuleEntry rule);
	}


	/**
	 * Created from the first context passed in. Contexts passed later are ignored.
	 */
	private static RuleManager instance = null;
	private Context context = null;
	private RuleCache ruleCache = null;
	private SnapshotList<RuleFactory> ruleFactories = new SnapshotList<RuleFactory>();
	private SnapshotList<RuleListener> ruleListeners = new SnapshotList<RuleListener>();
	private Handler handler = null;

	private RuleManager(Context context) {
		this.context = context;
		handler = BackgroundExecutor.getHandler();
		StorageManagerDelegate delegate = new StorageManagerDelegate(context);
		Storage ruleStorage = (Storage)delegate.getItem("com.zenrivio.batteryadvisor.rules");
		ruleStorage.addListener(this);
	}

	public static synchronized RuleManager getInstance(Context context) {
		if (instance == null) {
			instance = new RuleManager(context);
		}
		return instance;
	}

	/**
	 * Replaces the whole cache, so rules are reread from both stores, including any saved through
	 * updateRule.
	 */
	private synchronized void createCache() {
		ruleCache = new RuleCache(context);
		ruleCache.loadRules();
	}

	private class RuleCache {
		private RuleStorage storage = null;
		private Context context = null;
		public RuleCache(Context context) {
			this.context = context;
			storage = new RuleStorage(this.context, "com.zenrivio.batteryadvisor.rules.customized");
		}
		private final Map<String, RuleEntry> rules = new HashMap<String, RuleEntry>();

		private void putRule(RuleEntry rule) {
			rules.put(rule.getId(), rule);
		}

		/**
		 * Only updates an id that is already cached. A new or empty id returns null and adds
		 * nothing. On success it returns the replaced rule.
		 */
		public synchronized RuleEntry applyRule(RuleEntry newRule) {
			RuleEntry result = null;
			if (newRule!=null && !TextUtils.isEmpty(newRule.getId())) {
				RuleEntry oldRule = getRule(newRule.getId());
				if (oldRule!=null && replaceRule(oldRule, newRule)) {
					result = oldRule;
				}
			}
			return result;
		}

		public synchronized RuleEntry getRule(String ruleId) {
			return TextUtils.isEmpty(ruleId) ? null : rules.get(ruleId);
		}

		/**
		 * Base rules go in first and customized ones second, so the same id is overridden. For
		 * example, base {r1, r2} with customized {r2'} gives {r1, r2'}.
		 */
		public synchronized void loadRules() {
			List<RuleEntry> ruleBase = new RuleStorage(context, "com.zenrivio.batteryadvisor.rules").loadRules(RuleManager.this);
			List<RuleEntry> ruleCustomize = storage
					.loadRules(RuleManager.this);
			if (ruleBase != null && ruleBase.size() > 0) {
				for (RuleEntry rule : ruleBase) {
					rules.put(rule.getId(), rule);
				}
			}
			if (ruleCustomize != null && ruleCustomize.size() > 0) {
				for (RuleEntry rule : ruleCustomize) {
					rules.put(rule.getId(), rule);
				}
			}
			if (LogFacade.isLoggable("RuleManager", 3))
				LogFacade.debug("RuleManager", "initialize rules, size is "
						+ rules.size());
		}

		/**
		 * Both ids must be non-empty and equal. The new rule replaces the old in memory and is
		 * written to the customized store.
		 */
		public synchronized boolean replaceRule(RuleEntry oldRule, RuleEntry newRule) {
			boolean result = false;
			if (oldRule!=null && newRule!=null && !TextUtils.isEmpty(oldRule.getId()) && !TextUtils.isEmpty(newRule.getId()) && oldRule.getId().equals(newRule.getId())) {
				String key = oldRule.getId();
				rules.remove(key);
				if (!TextUtils.isEmpty(key)) {
					putRule(newRule);
					storage.saveRule(RuleManager.this, newRule);
					result = true;
				}
			}
			return result;
		}

		/**
		 * Returns a new list each call, in hash map order, which is not guaranteed.
		 */
		public synchronized List<RuleEntry> listRules() {
			List<RuleEntry> list = new LinkedList<RuleEntry>();
			Set<String> keys = rules.keySet();
			for (String key : keys) {
				list.add(rules.get(key));
			}
			return list;
		}
	}


	public void addRuleFactory(RuleFactory factory) {
		ruleFactories.add(factory);
	}
	
	public void addRuleListener(RuleListener listener) {
		ruleListeners.add(listener);
	}
	
	private void notifyRuleUpdated(RuleEntry rule) {
		Collection<RuleListener> listeners = ruleListeners.getSnapshot();
		for (RuleListener listener:listeners) {
			listener.onRuleUpdated(rule);
		}
	}
	
	private void dispatchRulesLoaded(Collection<RuleEntry> rules) {
		Collection<RuleListener> listeners = ruleListeners.getSnapshot();
		for (RuleListener listener:listeners) {
			listener.onRulesLoaded(rules);
		}
	}
	
	private void notifyRulesChanged(Collection<RuleEntry> rules) {
		Collection<RuleListener> listeners = ruleListeners.getSnapshot();
		for (RuleListener listener:listeners) {
			listener.onRulesChanged(rules);
		}
	}

	/**
	 * When the text does not start with '{', it is cut from the first '{' to the last '}', so
	 * "x{...}y" becomes "{...}". A missing priority or type throws JSONException. Factories are
	 * tried in order, and the first one that yields both a condition and an action wins. Returns
	 * null if none does or the key is empty.
	 */
	public RuleEntry parseRule(Context context, String key, String value) throws JSONException {
		RuleEntry rule = null;
		JSONObject object = null;
		Condition condition = null;
		Action action = null;
		int priority = 0;
		String type = "";
		int indexStart = value.indexOf('{');
		if (indexStart != 0) {
			int indexEnd = value.lastIndexOf('}');
			value = value.substring(indexStart, indexEnd + 1);
		}
		object = new JSONObject(value);
		priority = object.getInt("priority");
		type = object.getString("type");
		for (RuleFactory factory:ruleFactories.getSnapshot()) {
			condition = factory.createCondition(context, object.getJSONObject("condition").toString());
			action = factory.createAction(context, object.getJSONObject("action").toString());
			if (condition!=null && action!=null) {
				break;
			}
		}
		if (condition!=null && action!=null && !TextUtils.isEmpty(key)) {
			rule = new RuleEntry(key, priority, type, condition, action);
		}
		return rule;
	}

	/**
	 * Returns null before init. The posted notification carries the caller's rule, while the
	 * return value is the replaced rule.
	 */
	public synchronized RuleEntry updateRule(final RuleEntry rule) {
		RuleEntry result = null;
		if (ruleCache==null) {
			result = null;
		}else {
			result = ruleCache.applyRule(rule);
			if (result!=null && "auto".equals(result.getType())) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						notifyRuleUpdated(rule);
					}

				});
			}
		}
		return result;
	}

	/**
	 * Writes single-quoted keys, which org.json accepts when parsing, for example
	 * {'priority':5,'type':'auto','condition':...,'action':...}. Returns "" for a non-RuleEntry or
	 * a missing condition or action.
	 */
	public String serializeRule(Rule rule) {
		String result = "";
		if (rule.getAction() == null || rule.getCondition() == null || !(rule instanceof RuleEntry)) {
			result = "";
		}else {
			StringBuilder builder = new StringBuilder();
			builder.append("{").append("'").append("priority").append("'")
			.append(":").append(rule.getPriority()).append(",").append("'").append("type")
			.append("'").append(":").append("'").append(((RuleEntry) rule).getType())
			.append("'").append(",").append("'").append("condition").append("'")
			.append(":").append(rule.getCondition().toJson()).append(",").append("'")
			.append("action").append("'").append(":").append(rule.getAction().toJson())
			.append("}");
			result = builder.toString();
		}
		return result;
	}

	/**
	 * Returns copies, so callers cannot change cached rules. An empty type gives null.
	 */
	public Collection<RuleEntry> getRulesByType(String type) {
		Collection<RuleEntry> ret = null;
		if (!TextUtils.isEmpty(type)) {
			ret = new LinkedList<RuleEntry>();
			for (RuleEntry rule : ruleCache.listRules()) {
				if (rule.getType().equals(type)) {
					ret.add(rule.copy());
				}
			}
			if (LogFacade.isLoggable("RuleManager", 3)) {
				LogFacade.debug("RuleManager", "rules size is " + ret.size());
			}

		}
		return ret;
	}

	public synchronized void init() {
		if (ruleCache == null) {
			createCache();
		}
	}

	@Override
	public void onChanged(Storage storage, String key) {
		if ("com.zenrivio.batteryadvisor.rules".equals(key)) {
			createCache();
		}
	}

	public void notifyRulesLoaded(Collection<RuleEntry> rules) {
		dispatchRulesLoaded(rules);
	}
	
	public void removeRuleListener(RuleListener listener) {
		ruleListeners.remove(listener);
	}
	
	/**
	 * Forwards to onRulesChanged without changing the cache.
	 */
	public void notifyRulesRemoved(Collection<RuleEntry> rules) {
		notifyRulesChanged(rules);
	}

}
