package com.zenrivio.AppPrivacy.result;

import android.content.Context;

import com.intel.android.concurrent.BackgroundExecutor;
import com.zenrivio.AppPrivacy.config.ConfigChangeListener;
import com.zenrivio.AppPrivacy.config.PrivacyConfigManager;
import com.zenrivio.AppPrivacy.whitelist.ScanWhitelist;
import com.zenrivio.cloudscan.scan.CloudScanSwitch;
import com.zenrivio.cloudscan.scan.PrivacyReputation;
import com.zenrivio.cloudscan.scan.ReputationManager;
import com.zenrivio.cloudscan.scan.ScanCriteria;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/*
 * This class manages the scan results obtained from the cloud scan reputation manager
 * and notifies the registered listeners about result and package updates.
 */
public class ScanResultManager implements ConfigChangeListener, ReputationManager.ReputationObserver{

	private Context appContext = null;
	private List<ScanResultListener> listeners = new LinkedList<ScanResultListener>();
	/**
	 * Guards the listeners list. Every add, remove, clear and notification loop holds it.
	 */
	private static Object lock = new Object();
	private static ScanResultManager instance = null;
	private final static Object instanceLock = new Object();
	
	private ScanResultManager(Context context)
	{
		// Keeps only the application context, so the singleton never retains an activity passed
		// in.
		appContext = context.getApplicationContext();
		// Only the config listener is registered here. Reputation updates are hooked up later by
		// startListening().
		registerSelf();
	}
	
	/**
	 * Returns null only while no instance exists and context is null. Once created, the context
	 * argument is ignored.
	 */
	public static ScanResultManager getInstance(Context context)
	{
		synchronized(instanceLock){
			if(instance == null)
			{
				if(context == null) return null;
				instance = new ScanResultManager(context);
			}
		}
		return instance;
	}
	
	/*
	 * Converts the notified wrapped hash rule to a plain list of scan results
	 * @param rule the notified wrapped hashRule
	 */
	private List<PrivacyReputation> toResults(List<ScanCriteria> rule)
	{
		List<PrivacyReputation> results = new LinkedList<PrivacyReputation>();
		for(ScanCriteria hash : rule)
		{
			results.add(hash.hashRule);
		}
		return results;
	}
	
	/*
	 * Register self as a listener to monitor the changed configuration under certain context.
	 */
	private void registerSelf()
	{
		PrivacyConfigManager.getInstance(appContext).addListener(this);
	}

	/*
	 * Register itself to the cloud scan callback to be notified of reputation updates.
	 */
	private void registerScanCallback()
	{
		// Called only from startListening(); stop() undoes it.
		CloudScanSwitch.getInstance(appContext).getReputationManager().addObserver(2, this);
	}
	
	/*
	 * Unregister the cloud scan callback. This is called from stop().
	 */
	private void unregisterScanCallback()
	{
		CloudScanSwitch.getInstance(appContext).getReputationManager().removeObserver(this);
	}
	
	/*
	 * Notify all registered listeners with the result. 
	 */
	private void notifyResults(List<PrivacyReputation> results)
	{
		// Listeners run inside the lock and while the list is being iterated. A listener that adds
		// or removes listeners from this callback changes the LinkedList mid-loop and triggers
		// ConcurrentModificationException. Other threads calling add or remove wait until the loop
		// ends.
		synchronized(lock)
		{
			for(ScanResultListener listener : listeners)
			{
				listener.onResultsChanged(results);
			}
		}
	}
	
	
	/*
	 * Notify all registered listeners with the package names. 
	 */
	private void notifyPackages(List<String> packages)
	{
		synchronized(lock)
		{
			for(ScanResultListener listener : listeners)
			{
				listener.onPackagesChanged(packages);
			}
		}
	}	
	@Override
	public void onConfigChanged(String key) {
		if(key.equals("apconfig_risk_level"))
		{
		}
	}
	
	/*
	 * Add the package name to the whitelist
	 * @param pkgName
	 */
	private void addToWhitelist(List<String> pkgNames)
	{
		// A null or empty list is ignored, and null or empty names are skipped.
		if(pkgNames == null || pkgNames.size() == 0)
			return;
		for(String pkgName: pkgNames)
		{
			if(pkgName != null && pkgName.length() > 0)
		        ScanWhitelist.getInstance(appContext).add(pkgName);
		}
	}
	
	/*
	 * Get the scan results of the given type.
	 * The result is not filtered by the whitelist
	 */
	public List<PrivacyReputation> getResults(int type, boolean refresh)
	{
		// The type is passed straight through, and whitelisted packages are kept.
		return CloudScanSwitch.getInstance(appContext).getReputationManager().queryReputations(type, refresh);		
	}
	
	/*
	 * Get all scan results, without the results of whitelisted packages.
	 * Returns null if no results are available.
	 */
	public List<PrivacyReputation> getFilteredResults(boolean refresh)
	{
		// Whitelisted entries are removed from the returned list itself through its iterator, so
		// that list must support removal.
		List<PrivacyReputation> results = CloudScanSwitch.getInstance(appContext).getReputationManager().getAllReputations(refresh);
		if(results == null)
			return null;
		List<String> whiteList = ScanWhitelist.getInstance(appContext).getAll();
		// With an empty whitelist, the list comes back unchanged.
		if(whiteList == null || whiteList.size() == 0)
		return results;
		Iterator<PrivacyReputation> iterator = results.iterator();
		while(iterator.hasNext())
		{
			PrivacyReputation result = iterator.next();
			if(whiteList.contains(result.packageName))
				iterator.remove();
		}
		return results;
	}
	
	/*
	 * Starts listening to the cloud scan reputation updates.
	 */
	public void startListening()
	{
		registerScanCallback();
	}

	@Override
	public void onEntriesUpdated(final List<ScanCriteria> rule)
	{
		// A null or empty update is dropped without notifying anyone.
		if(rule == null || rule.size() == 0)
			return;
        // Conversion and notification run off the observer's thread, so listeners may hear about
        // results after this method returns.
        BackgroundExecutor.runInBackground(new Runnable(){

			@Override
			public void run() {
				List<PrivacyReputation> results =  toResults(rule);
				notifyResults(results);
				// Null entries are skipped here, although listeners above already received them.
				for(PrivacyReputation reputation : results)
				if(reputation != null && (reputation.reputation == 1 || reputation.notable == 0))
				{
					if(ScanWhitelist.getInstance(appContext).contains(reputation.packageName))
					{
						ScanWhitelist.getInstance(appContext).add(reputation.packageName);
					}
				}
			}			
		});		
	}

	/*
	 * Register a callback to add the listeners. 
	 */
	public boolean addListener(ScanResultListener listener)
	{
		// Duplicates are ignored, and the method always returns true.
		synchronized(lock)
		{
			if(!listeners.contains(listener))
				listeners.add(listener);
		}
		return true;
	}

	/*
	 * Query the result of a package
	 */
	public PrivacyReputation getResult(String packName)
	{
		return CloudScanSwitch.getInstance(appContext).getReputationManager().getReputation(packName, true);		
	}
	
	/*
	 * Removes all listeners and unregisters the cloud scan callback. 
	 */
	public void stop()
	{
		// Listeners are cleared first, so a background notification that runs afterwards finds an
		// empty list. The config listener added in the constructor stays registered.
		synchronized(lock)
		{
		  listeners.clear();
		}
		unregisterScanCallback();
			
	}

	@Override
	public void onPackagesRemoved(final List<String> packages) {
	    BackgroundExecutor.runInBackground(new Runnable(){

			@Override
			public void run() {
				// The whitelist is updated before notifying, so listeners see these packages
				// already whitelisted.
				addToWhitelist(packages);
				notifyPackages(packages);
			}
			
		});
	
	}

	/*
	 * De-register a callback to unregister the listeners
	 * always returns true
	 */
	public boolean removeListener(ScanResultListener listener)
	{
		synchronized(lock)
		{
			// Removing an absent listener does nothing, and the method still returns true.
			if(listeners.contains(listener))
				listeners.remove(listener);
		}
		return true;
	}

	/*
	 * Reset the cached data
	 */
	public void refresh() {
		// Does not notify listeners.
		CloudScanSwitch.getInstance(appContext).getReputationManager().resetCache();
	}

}
