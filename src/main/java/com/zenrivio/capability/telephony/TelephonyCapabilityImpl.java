package com.zenrivio.capability.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.zenrivio.capability.Capability;

import java.util.LinkedList;
import java.util.List;

/**
 * Telephone capabilities implemenation class.
 *
 */
public class TelephonyCapabilityImpl implements Inflater.Callback<Object>, SimCapability {
	private final List<Capability> capabilities = new LinkedList<Capability>();
	/**
	 * Starts with DefaultTelephonyStrategy, so calls work even when no strategy child is inflated.
	 * A strategy child replaces it.
	 */
	private TelephonyStrategy strategy = new DefaultTelephonyStrategy();

	/**
	 * constructor
	 * @param context context
	 */
	public TelephonyCapabilityImpl(final Context context) {

	}
	
	/**
	 * constructor
	 * @param context context
	 * @param attrs attrs
	 */
	public TelephonyCapabilityImpl(Context context, AttributeSet attrs) {

	}
	
	/**
	 * @brief add child
	 * @param child child
	 */
	@Override
	public void addChild(final Object child) {
		// SimCapability is tested first, so a child implementing both interfaces becomes a
		// delegate rather than the strategy.
		if (child instanceof SimCapability) {
			// This class is itself a SimCapability, so another instance of it is accepted as a
			// delegate.
			capabilities.add((Capability) child);
			if (LogFacade.isLoggable("TelephonyCapabilityImpl", Log.DEBUG))
				LogFacade.debug("TelephonyCapabilityImpl", "addItem() " + child.getClass().getName());
		} else if (child instanceof TelephonyStrategy) {
			strategy = (TelephonyStrategy) child;
			if (LogFacade.isLoggable("TelephonyCapabilityImpl", Log.DEBUG))
				LogFacade.debug("TelephonyCapabilityImpl", "addItem() " + child.getClass().getName());
		} else {
			if (LogFacade.isLoggable("TelephonyCapabilityImpl", Log.WARN))
				LogFacade.warn("TelephonyCapabilityImpl", "addItem() doens't support " + child.getClass().getName());
		}
	}
	
	/**
	 * @brief on inflate finished
	 */
	@Override
	public void onInflateFinished() {
		
	}
	
	/**
	 * @brief checking whether is usable
	 * @return true or false
	 */
	@Override
	public boolean isUsable() {
		// With the default strategy, this is true only when at least one child SimCapability is
		// usable. With no children it is false.
		return strategy!=null?strategy.isUsable(capabilities):false;
	}

	/**
	 * @brief get name
	 * @return name
	 */
	@Override
	public String getName() {
		return "mfe:TelephonyCapability";
	}

	/**
	 * @brief get subscriber id
	 * @param slot slot
	 * @return subscriber id
	 */
	@Override
	public String getSubscriberId(int slot) {
		// If the strategy is null, String getters return null and int getters return the
		// TelephonyManager "unknown" or "none" constants.
		return strategy!=null?strategy.getSubscriberId(capabilities, slot):null;
	}

	/**
	 * @brief get network type
	 * @param slot slot
	 * @return network type
	 */
	@Override
	public int getNetworkType(int slot) {
		return strategy!=null?strategy.getNetworkType(capabilities, slot):TelephonyManager.NETWORK_TYPE_UNKNOWN;
	}

	/**
	 * @brief get default sim state
	 * @return sim state
	 */
	@Override
	public int getDefaultSimState() {
		return strategy!=null?strategy.getDefaultSimState(capabilities):TelephonyManager.SIM_STATE_UNKNOWN;	
	}

	/**
	 * @brief get sim state
	 * @param slot slot
	 * @return sim state
	 */
	@Override
	public int getSimState(int slot) {
		return strategy!=null?strategy.getSimState(capabilities, slot):TelephonyManager.SIM_STATE_UNKNOWN;
	}

	/**
	 * @brief get sim operator
	 * @param slot slot
	 * @return sim operator
	 */
	@Override
	public String getSimOperator(int slot) {
		return strategy!=null?strategy.getSimOperator(capabilities, slot):null;
	}

	/**
	 * @brief get default subscriber id
	 * @return default subscriber id
	 */
	@Override
	public String getDefaultSubscriberId() {
		return strategy!=null?strategy.getDefaultSubscriberId(capabilities):null;
	}

	/**
	 * @brief get default sim operator
	 * @return default sim operator
	 */
	@Override
	public String getDefaultSimOperator() {
		// What comes back depends on the strategy. MmsTelephonyCapabilityStrategy returns a
		// subscriber ID here.
		return strategy!=null?strategy.getDefaultSimOperator(capabilities):null;
	}

	/**
	 * @brief get default network type
	 * @return default network type
	 */
	@Override
	public int getDefaultNetworkType() {
		return strategy!=null?strategy.getDefaultNetworkType(capabilities):TelephonyManager.NETWORK_TYPE_UNKNOWN;
	}

	/**
	 * @brief get default phone number
	 * @return default phone number
	 */
	@Override
	public String getDefaultPhoneNumber() {
		return strategy!=null?strategy.getDefaultPhoneNumber(capabilities):null;
	}

	/**
	 * @brief get default phone type
	 * @return default phone type
	 */
	@Override
	public int getDefaultPhoneType() {
		return strategy!=null?strategy.getDefaultPhoneType(capabilities):TelephonyManager.PHONE_TYPE_NONE;
	}
	
	
}
