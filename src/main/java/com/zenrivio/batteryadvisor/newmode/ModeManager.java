/*
 * Keeps the battery modes the app can apply, plus a stack of automatically applied modes so they
 * can be undone in reverse order. init loads the predefined and customized mode definitions, the
 * saved stack and the saved manual mode. It must run before applyMode, restoreMode, clearStack or
 * getTopModeName, because those lock on and use the stack it loads. applyMode stores, for each
 * enabled item, the value its controller's getRestoreValue returns; restoreMode and
 * clearManualMode later pass those stored values to applyValue. Stack listeners hear of a change
 * before it happens, and mode listeners after it.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.batteryadvisor.switches.FeatureController;
import com.zenrivio.batteryadvisor.switches.FeatureRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModeManager implements Storage.Listener{
	/**
	 * type 1: a mode was pushed on the stack, 2: the stack was restored,
	 * 4: the manual mode was cleared
	 */
	public interface ModeChangeListener{
		public void onModeChanged(int type, Mode oldMode, Mode newMode);
	}
	/**
	 * action 3: a mode is about to be pushed, 5: a manual mode is about to be applied
	 */
	public interface ModeStackListener{
		public void onStackChanged(int action);
	}

	private List<ModeStackListener> stackListeners;
	private List<ModeChangeListener> modeListeners;
	private Context context;
	/**
	 * The last element is the top. The list is written to restoreStorage after every change, and
	 * it is also the monitor for all stack access.
	 */
	private List<Mode> modeStack;
	private Map<String, Mode> modeBeforeRestore;
	/**
	 * After mergeModes, holds the predefined modes with any customized replacement of the same
	 * name. getMode reads it under lock.
	 */
	private Map<String, Mode> customizedModes;
	private ModeStorage predefinedStorage;
	private ModeStorage customizedStorage;
	private ModeStorageSorted restoreStorage;
	/**
	 * Guards the mode maps and the storages they are loaded from. The stack uses its own monitor.
	 */
	private Object lock = new Object();
	/**
	 * Holds the items collected from manual applyMode calls, or null when there are none. It is
	 * saved under "manual_mode_action" in "ba.cfg".
	 */
	private Mode manualMode;
	public ModeManager(Context context){
		stackListeners = new ArrayList<ModeManager.ModeStackListener>();
		modeListeners = new ArrayList<ModeManager.ModeChangeListener>();
		this.context = context.getApplicationContext();
	}

	/**
	 * Copies the list under its lock and calls listeners outside it, so a listener can add or
	 * remove listeners without hitting a concurrent modification.
	 */
	private void notifyStackChanged(final int action){
		List<ModeStackListener> listeners = new ArrayList<ModeManager.ModeStackListener>();
		synchronized (stackListeners) {
			listeners = new ArrayList<ModeManager.ModeStackListener>(stackListeners);
		}
		if (!listeners.isEmpty()) {
			for (ModeStackListener listener : listeners) {
				listener.onStackChanged(action);
			}
		}
	}

	private void notifyModeChanged(final int action, final Mode oldMode, final Mode newMode){
		List<ModeChangeListener> listeners = new ArrayList<ModeManager.ModeChangeListener>();
		synchronized (modeListeners) {
			listeners = new ArrayList<ModeManager.ModeChangeListener>(modeListeners);
		}
		if (!listeners.isEmpty()) {
			for (ModeChangeListener listener : listeners) {
				listener.onModeChanged(action, oldMode, newMode);
			}
		}
	}
	/**
	 * Appends a copy of each item to the single manual record, creating the record on first use,
	 * then saves the whole record again.
	 */
	private void saveManualMode(Mode mode){
		if (manualMode == null) {
			manualMode = new Mode("manual_mode");
		}
		List<ModeItem> items = mode.getItems();
		if (!items.isEmpty()) {
			for (ModeItem modeItem : items) {
				ModeItem temp = new ModeItem(modeItem);
				manualMode.addItem(temp);
			}
		}
		BaStorageAgent.putString(context, "ba.cfg", "manual_mode_action", manualMode.serialize());
	}
	/**
	 * Returns null for null input. Disabled items are dropped, and so are items whose restore
	 * value is null or whose controller lookup throws. For example, three items with one disabled
	 * and one returning null give a mode with one item.
	 */
	private Mode resolveMode(Mode mode){
		Mode mode2 = null;
		if (mode!=null) {
			mode2 = new Mode(mode.getName());
			List<ModeItem> items= mode.getItems();
			if (!items.isEmpty()) {
				FeatureRegistry registry = FeatureRegistry.getInstance(context);
				for (ModeItem item : items) {
					if (item.enabled) {
						ModeItem temp = new ModeItem();
						temp.feature = item.feature;
						temp.enabled = true;
						try {
							FeatureController controller = registry.getController(item.feature);
							temp.value = controller.getRestoreValue(item.value);
							if (temp.value!=null) {
								mode2.addItem(temp);
							}
						} catch (Exception e) {
							LogFacade.verbose("ModeManager", "", e);
						}
					}
				}
			}
		}
		return mode2;
	}
	/**
	 * Called only with the stack monitor held, from restoreMode.
	 */
	private boolean containsMode(String name){
		for (Mode mode : modeStack) {
			if (mode.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Runs at init and whenever the predefined store reports a change. It rereads both stores and
	 * rebuilds the merged map.
	 */
	private void loadModes(){
		synchronized (lock) {
			predefinedStorage = (ModeStorage) new StorageManagerDelegate(context).getItem("com.zenrivio.batteryadvisor.mode");
			modeBeforeRestore = predefinedStorage.getModes();
			customizedStorage = (ModeStorage) new StorageManagerDelegate(context).getItem("com.zenrivio.batteryadvisor.mode.customized");
			customizedModes = customizedStorage.getModes();
			mergeModes();
			if (LogFacade.isLoggable("ModeManager", 3)) {
				String info = "";
				for (Mode mode : customizedModes.values()) {
					info += "[";
					info += mode.getName();
					info += ":";
					for (ModeItem item : mode.getItems()) {
						info += "(";
						info += item.feature;
						info += ",";
						info += item.value;
						info += ")";
					}
					info += "]";
				}
				LogFacade.debug("ModeManager", "modeiused is "+info);
			}
		}
	}
	/**
	 * Only names that exist among the predefined modes survive. For example, predefined {A, B}
	 * with customized {B', C} gives {A, B'}, and C is dropped.
	 */
	private void mergeModes(){
		synchronized (lock) {
			Map<String, Mode> temp = new HashMap<String, Mode>(modeBeforeRestore);
			Set<Map.Entry<String, Mode>> entrySet = customizedModes.entrySet();
			if (!entrySet.isEmpty()) {
				for (Map.Entry<String, Mode> entry : entrySet) {
					if (temp.containsKey(entry.getKey())) {
						temp.put(entry.getKey(), entry.getValue());
					}
				}
			}
			customizedModes = temp;
		}
	}
	/**
	 * The before-change event (3 automatic, 5 manual) fires even when resolving gives null and
	 * nothing changes. A manual apply never touches the stack.
	 */
	public Mode applyMode(final Mode mode, boolean automatic){
		Mode result = null;
		if (automatic) {
			notifyStackChanged(3);
		}else {
			notifyStackChanged(5);
		}
		synchronized (modeStack) {
			result = resolveMode(mode);
			if (automatic && result!=null) {
				modeStack.add(result);
				restoreStorage.saveModes(modeStack);
			}else if (!automatic && result!=null) {
				saveManualMode(result);
			}
		}
		if (automatic && result!=null ) {
			// The resolved mode is passed as oldMode and the caller's mode as newMode.
			notifyModeChanged(1, result, mode);
			if (LogFacade.isLoggable("ModeManager", 3)) {
				String info = "";
				for (Mode temp2 : modeStack) {
					info += "[";
					info += temp2.getName();
					info += ":";
					for (ModeItem item : temp2.getItems()) {
						info += "(";
						info += item.feature;
						info += ",";
						info += item.value;
						info += ")";
					}
					info += "]";
				}
				LogFacade.debug("ModeManager", "optimize: the stack is "+info);
			}
		}
		return result;
	}
	/**
	 * Returns a fresh copy, via serialize and parse, so callers can edit it without changing the
	 * cached map. Returns null for a null or unknown name.
	 */
	public Mode getMode(String name){
		Mode result = null;
		if (name!=null) {
			synchronized (lock) {
				if(!customizedModes.isEmpty() && (result = customizedModes.get(name)) != null)
					result = Mode.parse(result.getName(), result.serialize());
			}
		}
		return result;
	}
	public void init(){
		LogFacade.debug("ModeManager", "init");
		// Loads the modes before subscribing, so an early change event reloads maps that already
		// exist.
		loadModes();
		predefinedStorage.addListener(this);
		restoreStorage = (ModeStorageSorted) new StorageManagerDelegate(context).getItem("com.zenrivio.batteryadvisor.mode.restore");
		modeStack = restoreStorage.loadModes();
		String temp = BaStorageAgent.getString(context, "ba.cfg",
				"manual_mode_action", "");
		// An empty saved string means no manual mode, which matches what clearManualMode writes.
		if (!TextUtils.isEmpty(temp)) {
			manualMode = Mode.parse("manual_mode",temp);
		}
		if (LogFacade.isLoggable("ModeManager", 3)) {
			LogFacade.debug("ModeManager","mModePredefined.size()="+modeBeforeRestore.size());
			LogFacade.debug("ModeManager","mRestoreMode.size()="+modeStack.size());
			LogFacade.debug("ModeManager","mModeInused.size()="+customizedModes.size());
		}
	}
	@Override
	public void onChanged(Storage storage, String key) {
		LogFacade.debug("ModeManager", "onStorageChanged");
		// Only the predefined store registers this listener, so any change to it reloads both
		// maps.
		loadModes();
	}
	public void addModeListener(ModeChangeListener listener){
		synchronized (modeListeners) {
			if (!modeListeners.contains(listener)) {
				modeListeners.add(listener);
			}
		}
	}
	public void addStackListener(ModeStackListener listener){
		synchronized (stackListeners) {
			if (!stackListeners.contains(listener)) {
				stackListeners.add(listener);
			}
		}
	}
	/**
	 * Empties the stack without applying any stored value.
	 */
	public void clearStack(){
		synchronized (modeStack) {
			modeStack.clear();
			restoreStorage.saveModes(modeStack);
		}
	}
	public void removeModeListener(ModeChangeListener listener){
		synchronized (modeListeners) {
			modeListeners.remove(listener);
		}
	}
	public void removeStackListener(ModeStackListener listener){
		synchronized (stackListeners) {
			stackListeners.remove(listener);
		}
	}
	/**
	 * Does nothing unless the name is a known mode and is on the stack. For example, with stack
	 * [A, B, C], restoreMode("B") pops C and then B, applying their stored values, and leaves [A].
	 */
	public void restoreMode(String name){
		Mode restore = getMode(name);
		if (restore!=null) {
			boolean changed = false;
			synchronized (modeStack) {
				if (containsMode(name)) {
					changed = true;
					// pop and undo modes until the named one has been undone
					while (!modeStack.isEmpty()) {
						FeatureRegistry registry = FeatureRegistry.getInstance(context);
						restore = modeStack.remove(modeStack.size()-1);
						for (ModeItem item : restore.getItems()) {
							if (item.enabled) {
								try {
									FeatureController controller = registry.getController(item.feature);
									if (controller!=null) {
										controller.applyValue(item.value);
									}
								} catch (Exception e) {
									LogFacade.verbose("ModeManager", "", e);
								}
							}
						}
						// Stops after undoing the named mode, so entries below it stay.
						if (restore.getName().equals(name)) {
							break;
						}
					}
					restoreStorage.saveModes(modeStack);
				}
			}
			if (LogFacade.isLoggable("ModeManager", 3)) {
				String info = "";
				for (Mode temp2 : modeStack) {
					info += "[";
					info += temp2.getName();
					info += ":";
					for (ModeItem item : temp2.getItems()) {
						info += "(";
						info += item.feature;
						info += ",";
						info += item.value;
						info += ")";
					}
					info += "]";
				}
				LogFacade.debug("ModeManager", "restore: the stack is "+info);
			}
			if (changed) {
				// oldMode is the last popped entry. newMode is a copy of the new top, or null when
				// the stack emptied, because getMode(null) returns null.
				notifyModeChanged(2, restore, getMode(getTopModeName()));
			}
		}
	}
	/**
	 * Applies each enabled stored value. The values applyValue returns are gathered into an "old"
	 * mode, which is sent as newMode with event 4. The record is cleared even when no controller
	 * was found.
	 */
	public void clearManualMode(){
		if (manualMode!=null) {
			FeatureRegistry registry = FeatureRegistry.getInstance(context);
			Mode stackBottomMode = new Mode("old");
			boolean changed = false;
			for (ModeItem item : manualMode.getItems()) {
				if (item.enabled) {
					try {
						FeatureController controller = registry.getController(item.feature);
						if (controller!=null) {
							ModeItem temp = new ModeItem();
							temp.feature = item.feature;
							temp.value = controller.applyValue(item.value);
							temp.enabled = true;
							stackBottomMode.addItem(temp);
							changed = true;
						}
					} catch (Exception e) {
						LogFacade.verbose("ModeManager", "", e);
					}
				}
			}
			if (changed) {
				notifyModeChanged(4, manualMode, stackBottomMode);
			}
			BaStorageAgent.putString(context, "ba.cfg", "manual_mode_action", "");
			manualMode = null;
		}
	}
	public String getTopModeName() {
		String result = null;
		synchronized (modeStack) {
			if (!modeStack.isEmpty()) {
				result = modeStack.get(modeStack.size() - 1).getName();
			}
		}
		return result;
	}
	
}
