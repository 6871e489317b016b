package com.zenrivio.capability.telephony;

import com.zenrivio.capability.Capability;

/**
 * Telephony capabilities interface.
 * Methods in telephony manager with specified slot parameter.
 *
 */
public interface SimCapability extends Capability {

	/**
	 * get SIM state by slot id.
	 * @param slot slot id, -1 means default SIM
	 * @return SIM state
	 */
	public int getSimState(int slot);
	
	/**
	 * get subscriber id by slot id.
	 * @param slot slot id, -1 means default SIM
	 * @return subscriber id
	 */
	public String getSubscriberId(int slot);


	/**
	 * get network type by slot id.
	 * @param slot slot id, -1 means default SIM
	 * @return network type
	 */
	public int getNetworkType(int slot);
	
	/**
	 * get SIM state.
	 * @return default SIM state
	 */
	public int getDefaultSimState();
	
	/**
	 * get SIM operator by slot id.
	 * @param slot slot id, -1 means default SIM
	 * @return SIM operator
	 */
	public String getSimOperator(int slot);

	/**
	 * get subscriber id.
	 * @return default subscriber id 
	 */
	public String getDefaultSubscriberId();
	
	/**
	 * get SIM operator
	 * @return default SIM operator 
	 */
	public String getDefaultSimOperator();
	
	/**
	 * get default network type
	 * @return network type
	 */
	public int getDefaultNetworkType();
	
	/**
	 * get phone number.
	 * @return default phone number 
	 */
	public String getDefaultPhoneNumber();
	
	/**
	 * get default phone type.
	 * @return default phone type
	 */
	public int getDefaultPhoneType();
}
