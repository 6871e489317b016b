package com.zenrivio.capability.telephony;

import com.zenrivio.capability.Capability;
import com.zenrivio.capability.CapabilityStrategy;

import java.util.Collection;

/**
 * Telephony capability strategy interface.
 *
 */
public interface TelephonyStrategy extends CapabilityStrategy{
	
	/**
	 * Get SIM state by slot id
	 * @param capabilities decapabilities to come from
	 * @param slot slot id, -1 means default SIM
	 * @return SIM state
	 */
	int getSimState(
			final Collection<Capability> capabilities,final int slot);
	/**
	 * Get default SIM state 
	 * @param capabilities decapabilities
	 * @return default SIM state
	 */
	int getDefaultSimState(
			final Collection<Capability> capabilities);
	
	/**
	 * Get subscriber id
	 * @param capabilities decapabilities
	 * @param slot slot id
	 * @return subscriber id
	 */
	String getSubscriberId(
			final Collection<Capability> capabilities,final int slot);

	/**
	 * Get network type
	 * @param capabilities decapabilities
	 * @param slot slot id
	 * @return network type
	 */
	int getNetworkType(
			final Collection<Capability> capabilities,final int slot);
	
	/**
	 * Get default subscriber id
	 * @param capabilities decapabilities
	 * @return default subscriber id
	 */
	String getDefaultSubscriberId(
			final Collection<Capability> capabilities);
	
	/**
	 * get default SIM operator
	 * @param capabilities decapabilities
	 * @return default SIM operator
	 */
	String getDefaultSimOperator(
			final Collection<Capability> capabilities);
	
	/**
	 * Get SIM operator
	 * @param capabilities decapabilities
	 * @param slot slot id
	 * @return SIM operator
	 */
	String getSimOperator(
			final Collection<Capability> capabilities,final int slot);

	/**
	 * Get default network type
	 * @param capabilities decapabilities
	 * @return default network type
	 */
	int getDefaultNetworkType(
			final Collection<Capability> capabilities);
	
	/**
	 * Get default phone number
	 * @param capabilities decapabilities
	 * @return default phone number
	 */
	String getDefaultPhoneNumber(
			final Collection<Capability> capabilities);
	
	/**
	 * Get default phone type
	 * @param capabilities decapabilities
	 * @return default phone type
	 */
	int getDefaultPhoneType(
			final Collection<Capability> capabilities);
	
}
