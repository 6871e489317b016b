package com.zenrivio.capability.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;

import com.zenrivio.capability.Capability;

import java.util.Collection;

/**
 * Default telephony capability strategy class.
 *
 */
public class DefaultTelephonyStrategy implements TelephonyStrategy{
	
	/**
	 * Constructor
	 */
	public DefaultTelephonyStrategy(){
		
	}
	
	/**
	 * Parsing attributes from an XML document.
	 * @param context Pointer to an application context.
	 * @param attrs Pointer to inflater attributes object.
	 */
	public DefaultTelephonyStrategy(final Context context, final AttributeSet attrs){

	}
	
	/**
	 * Whether the decapability is usable
	 * @param capability decapability to check
	 * @return true indicate usable. false means not.
	 */
	private boolean isUsable(Capability capability) {
		// Children that are not SimCapability never count as usable, so every lookup skips them.
		boolean usable = false;
		if(capability instanceof SimCapability ){
			usable =  capability.isUsable();
		}
		return usable;		
	}
	
	/**
	 * Get SIM state by slot id
	 * @param decapabilities decapabilities to come from
	 * @param slot slot id, -1 means default SIM
	 * @return SIM state
	 */
	@Override
	public int getSimState(Collection<Capability> decapabilities, int slot) {
		if(decapabilities == null || decapabilities.size() == 0)
			return TelephonyManager.SIM_STATE_UNKNOWN;
			
		// Only the first usable SimCapability answers. It returns from inside the loop, so later
		// delegates are never asked even if it reports unknown.
		for(Capability decapability : decapabilities) {
			if( !isUsable(decapability) )
				continue;
			// -1 selects the delegate's default getter. Any other value is passed on as the slot.
			if (-1 == slot) // default
				return ((SimCapability)decapability).getDefaultSimState();
			else 
				return ((SimCapability)decapability).getSimState(slot);
		}
		
		// Reached only when no child is usable.
		return TelephonyManager.SIM_STATE_UNKNOWN;
		
	}

	/**
	 * Whether the decapabilities is usable
	 * @param decapabilities decapabilities
	 * @return true indicate usable. false means not.
	 */
	@Override
	public boolean isUsable(Collection<Capability> decapabilities) {
		boolean isUsable = false;
		if(decapabilities == null || decapabilities.size() == 0)
			return isUsable;
			
		for(Capability decapability : decapabilities) {
			if( !isUsable(decapability) )
				continue;
			
			// True as soon as one child is usable. The rest are not checked.
			isUsable = true;
			break;
		}
		
		return isUsable;
	}

	/**
	 * Get default SIM state 
	 * @param decapabilities decapabilities
	 * @return default SIM state
	 */
	@Override
	public int getDefaultSimState(Collection<Capability> decapabilities) {
		// Same as getSimState with slot -1.
		return getSimState(decapabilities, -1);
	}

	/**
	 * Get subscriber id
	 * @param decapabilities decapabilities
	 * @param slot slot id
	 * @return subscriber id
	 */
	@Override
	public String getSubscriberId(Collection<Capability> decapabilities, int slot) {
		if(decapabilities == null || decapabilities.size() == 0)
			return null;
			
		for(Capability decapability : decapabilities) {
			if( !isUsable(decapability) )
				continue;
			if (-1 == slot) // default
				return ((SimCapability)decapability).getDefaultSubscriberId();
			else 
				return ((SimCapability)decapability).getSubscriberId(slot);
		}
		
		// Null both for empty input and when no child is usable.
		return null;
	}

	/**
	 * Get default subscriber id
	 * @param decapabilities decapabilities
	 * @return default subscriber id
	 */
	@Override
	public String getDefaultSubscriberId(
			Collection<Capability> decapabilities) {
		// This is a virtual call, so a subclass override of getSubscriberId changes this result
		// too.
		return getSubscriberId(decapabilities, -1);
	}

	/**
	 * Get network type
	 * @param decapabilities decapabilities
	 * @param slot slot id
	 * @return network type
	 */
	@Override
	public int getNetworkType(Collection<Capability> decapabilities, int slot) {
		if(decapabilities == null || decapabilities.size() == 0)
			return TelephonyManager.NETWORK_TYPE_UNKNOWN;
		
		for(Capability decapability : decapabilities) {
			if( !isUsable(decapability) )
				continue;
			if (-1 == slot) // default
				return ((SimCapability)decapability).getDefaultNetworkType();
			else 
				return ((SimCapability)decapability).getNetworkType(slot);
		}
		
		return TelephonyManager.NETWORK_TYPE_UNKNOWN;
	}

	/**
	 * get default SIM operator
	 * @param decapabilities decapabilities
	 * @return default SIM operator
	 */
	@Override
	public String getDefaultSimOperator(Collection<Capability> decapabilities) {
		if(decapabilities == null || decapabilities.size() == 0)
			return null;

		for(Capability decapability:decapabilities){
			if(!isUsable(decapability))
				continue;
			// Only the first usable child is asked. There is no slot-specific lookup here.
			return ((SimCapability)decapability).getDefaultSimOperator();
		}
		
		return null;
	}

	/**
	 * Get SIM operator
	 * @param decapabilities decapabilities
	 * @param slot slot id
	 * @return SIM operator
	 */
	@Override
	public String getSimOperator(Collection<Capability> decapabilities, int slot) {
		if(decapabilities == null || decapabilities.size() == 0)
			return null;
			
		for(Capability decapability : decapabilities) {
			if( !isUsable(decapability) )
				continue;
			// With slot -1, the delegate's default phone number is returned. getDefaultPhoneNumber
			// relies on this mapping.
			if (-1 == slot) // default
				return ((SimCapability)decapability).getDefaultPhoneNumber();
			else 
				return ((SimCapability)decapability).getSimOperator(slot);
		}
		
		return null;
	}

	/**
	 * Get default network type
	 * @param decapabilities decapabilities
	 * @return default network type
	 */
	@Override
	public int getDefaultNetworkType(
			Collection<Capability> decapabilities) {
		return getNetworkType(decapabilities, -1);
	}

	/**
	 * Get default phone number
	 * @param decapabilities decapabilities
	 * @return default phone number
	 */
	@Override
	public String getDefaultPhoneNumber(Collection<Capability> decapabilities) {
		// Goes through getSimOperator with slot -1, which returns the delegate's default phone
		// number.
		return getSimOperator(decapabilities,-1);
	}

	/**
	 * Get default phone type
	 * @param decapabilities decapabilities
	 * @return default phone type
	 */
	@Override
	public int getDefaultPhoneType(Collection<Capability> decapabilities) {
		if(decapabilities == null || decapabilities.size() == 0)
			return TelephonyManager.PHONE_TYPE_NONE;
			
		for(Capability decapability : decapabilities) {
			if( !isUsable(decapability) )
				continue;
			
			return ((SimCapability)decapability).getDefaultPhoneType();
		}
		
		// Reached when no child is usable, matching the empty-input result.
		return TelephonyManager.PHONE_TYPE_NONE;
	}

}
