package com.zenrivio.capability.telephony;

import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.capability.Capability;
import com.zenrivio.utils.ReflectionUtils;
import com.zenrivio.wsstorage.StateManager;

import java.lang.reflect.Method;
import java.util.Collection;

/**
 * The MMS telephony capability strategy class. Should handle the exceptions thrown
 */
public class MmsTelephonyCapabilityStrategy extends DefaultTelephonyStrategy {

	/**
	 * Used by resolveImsi to reach StateManager. Both constructors set it.
	 */
	private Context context = null;
	/**
	 * constructor
	 */
	public MmsTelephonyCapabilityStrategy(final Context context) {
		this.context = context;
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public MmsTelephonyCapabilityStrategy(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	/**
	 * The intent is to resolve some cases where IMSI is not received correctly.
	 * Only GSM phones are handled: when the SIM waits for its PIN the trimmed IMSI is used
	 * (or MCC/MNC plus phone number if it is empty), otherwise "0" is returned.
	 * 
	 * @param simState
	 * @param imsi
	 * @return FinalImsi
	 */
	private static String resolveSubscriberId(int simState, int networkType, 
			String phoneNumber,  String imsi, Collection<Capability> decapabilities, int slot) {
		// Phone types other than GSM get the IMSI back unchanged. For GSM, any SIM state other
		// than PIN_REQUIRED, or a null IMSI, yields "0".
		String finalImsi = imsi ;
		
		//if in a GSM network
		if (networkType == TelephonyManager.PHONE_TYPE_GSM) {
			if(simState == TelephonyManager.SIM_STATE_PIN_REQUIRED && imsi != null){
				finalImsi = imsi.trim();
				
				if (LogFacade.isLoggable("MmsTelephonyCapabilityStrategy", Log.DEBUG)) {
					LogFacade.debug("MmsTelephonyCapabilityStrategy", "line1Num - " + phoneNumber);
				}
				
				//If the above trimmed IMSI is an empty string, create an IMSI by combining the MCC/MNC of the device and the subscriber number. 
				//This value wont be exactly the IMSI but it is something which is better than empty string.
				if(finalImsi.length() == 0) {
					String mccmnc = getOperatorNumeric();
					finalImsi = mccmnc;
					
					if (null != mccmnc && null != phoneNumber) {
						// Example: mccmnc "310260" and phoneNumber "5551234" give "3102605551234".
						// If phoneNumber is null, the MCC/MNC alone is kept.
						finalImsi = mccmnc + phoneNumber;
					}						
				}
				
				if (LogFacade.isLoggable("MmsTelephonyCapabilityStrategy", Log.DEBUG)) {
					LogFacade.debug("MmsTelephonyCapabilityStrategy", "Special case Sim state is absent but IMSI is available IMSI - " + finalImsi);
				}
			} else {
				// getSubscriberId treats "0" as final and skips resolveImsi for it.
				finalImsi = "0";
			}
		}
		
		return finalImsi;
	}

	/**
	 * The intent is to resolve some cases where IMSI is not received correctly.
	 * Here, we are creating a the final IMSI from the IMSI retrieved and a part of the SIM serial number
	 * 
	 * @param imsi
	 * @return FinalImsi
	 */
	private static String resolveImsi(Context context, String imsi, Collection<Capability> decapabilities,int slot){
		// A null IMSI passes through unchanged.
		String finalImsi = imsi;
		if(finalImsi != null){
			
			// An IMSI of 6 to 12 characters counts as short. Any other length counts as normal and
			// sets a persistent flag that disables the serial-number patch from then on.
			StateManager manager = StateManager.getInstance(context);
			
			//This is a special case where a short or broken IMSI is seen
			if(finalImsi.length() > 5 && imsi.length()<13){
				//check if WS has never seen a normal IMSI before
				if(!manager.isNormalImsiUsed()){
					//For the first time a short IMSI is found, update the finalIMSI as below 
					String partialSimSerialNumber = getSimSerialNumberPart(decapabilities, slot);	
					if(partialSimSerialNumber != null){
						finalImsi += partialSimSerialNumber;
						// The result is capped at 15 characters. Example: a 10-character IMSI plus
						// a 7-character serial part gives 17, cut to the first 15.
						if(finalImsi.length()> 15) {
							finalImsi = finalImsi.substring(0, 15);
						}

						if(LogFacade.isLoggable("MmsTelephonyCapabilityStrategy", Log.DEBUG)){
							LogFacade.debug("MmsTelephonyCapabilityStrategy", "Short IMSI found. IMSI with SIM Serial Number - " + finalImsi);
						}
					}else{
						// Returns empty, not the short IMSI, when no serial part can be had.
						finalImsi = "";
						LogFacade.debug("MmsTelephonyCapabilityStrategy", "Serial number cannot be obtained. Return IMSI as empty");
					}
				}else{
					//Otherwise return empty string.
					finalImsi = "";
					// Once a normal IMSI has been recorded, every later short IMSI resolves to
					// empty.
					LogFacade.debug("MmsTelephonyCapabilityStrategy", "Short IMSI found but WS has seen a normal IMSI earlier!. Return IMSI as empty");
				}
			}else{
				//when we have seen a normal IMSI update this, so that we stop the above SIM serial number fix
				StateManager.getInstance(context).markNormalImsiUsed();
			}
		}
		
		return finalImsi;
	}

	/**
	 * Returns the current systen property "ro.cdma.home.operator.numeric" which 
	 * should provide the mcc and mnc of the current system operator.
	 */
	private static String getOperatorNumeric(){
		String mccMnc="";
		
		// SystemProperties is reached by reflection. Any failure leaves "" as the result.
		try{
	
			//Get the value of a system property
			Class<?> cls = Class.forName("android.os.SystemProperties");
			Method m = cls.getMethod("get",String.class);
			mccMnc = (String) m.invoke(cls,"ro.cdma.home.operator.numeric");	
			
		}catch(NoSuchMethodError e){
			// NoSuchMethodError is an Error, not an Exception, so the second catch would not
			// handle it.
			LogFacade.debug("MmsTelephonyCapabilityStrategy", "Exception reflecting on setMode method. "+e.getMessage());
		}catch(Exception e){
			LogFacade.debug("MmsTelephonyCapabilityStrategy", "Exception attempting to get ro.cdma.home.operator.numeric : "+e.getMessage());
		}
		
		return mccMnc;
	}

	/**
	 * checking whether is usable
	 * @param capability capability
	 * @return true or false
	 */
	private boolean isUsable(Capability capability) {
		boolean usable = false;
		if(capability instanceof SimCapability ){
			usable =  capability.isUsable();
		}
		return usable;		
	}
	
	/**
	 * This returns a part of serial number. It will be used during resolving the IMSI
	 * 
	 * @param decapabilities
	 * @param slot
	 * @return
	 */
    private static String getSimSerialNumberPart(Collection<Capability> decapabilities, int slot) {
    	String partialSimSerial = null;
    	String simSerialNumber = getSimSerialNumber(decapabilities, slot);
    	
    	if (LogFacade.isLoggable("MmsTelephonyCapabilityStrategy", Log.DEBUG)) {
			LogFacade.debug("MmsTelephonyCapabilityStrategy", "Serial number found - " + simSerialNumber);
		}
    	
    	// Needs at least 19 characters. The part runs from index 12 up to, but not including, the
    	// last character. Example: a 20-character serial gives indexes 12 to 18, which is 7
    	// characters.
    	if((simSerialNumber != null)&&(simSerialNumber.length() >= 19)){
    		partialSimSerial = simSerialNumber.substring(12, simSerialNumber.length()-1);
    		if (LogFacade.isLoggable("MmsTelephonyCapabilityStrategy", Log.DEBUG)) {
    			LogFacade.debug("MmsTelephonyCapabilityStrategy", "SIM Serial number part - " + partialSimSerial);
    		}
    	}
	
		return partialSimSerial;
	}
	
    private static String getSimSerialNumber(Collection<Capability> decapabilities, int slot) {
    	String simSerialNumber = getSimSerialNumber(decapabilities,slot);
    	
    	if (simSerialNumber != null) {
			// An empty serial is turned into null, so callers check only for null.
			if (simSerialNumber.length() == 0)
				simSerialNumber = null;
		}
    	
    	if (LogFacade.isLoggable("MmsTelephonyCapabilityStrategy", Log.DEBUG)) {
			LogFacade.debug("MmsTelephonyCapabilityStrategy", "SIM Serial - " + simSerialNumber);
		}
    	
    	return simSerialNumber;
	}

	/* (non-Javadoc)
	 * @see com.zenrivio.capability.telephony.DefaultTelephonyStrategy#getSubscriberId(java.util.Collection, int)
	 */
	@Override
	public String getSubscriberId(Collection<Capability> decapabilities, int slot) {
		// Returns null for a null or empty collection, while the other paths return a non-null
		// string.
		if(decapabilities == null || decapabilities.size() == 0)
			return null;
		
			String subscriberId = "";
		
			// Only the first usable SimCapability is queried. Slot -1 selects the default SIM.
			for(Capability decapability : decapabilities) {
				if( !isUsable(decapability) )
					continue;
				if (-1 == slot)  { // default
					subscriberId = ((SimCapability)decapability).getDefaultSubscriberId(); 	
				}
				else 
					subscriberId = ((SimCapability)decapability).getSubscriberId(slot);
				
				break;
			}
		
			// A missing or empty ID skips resolution and becomes "" below.
			if(!TextUtils.isEmpty(subscriberId)){
						
				String finalImsi = null;
				
				// get Sim state
				int simState = getSimState(decapabilities, slot);
				int networkType = getNetworkType(decapabilities, slot);
				String phoneNumber = getSimOperator(decapabilities, slot);
			
				finalImsi = resolveSubscriberId(simState,
						networkType,  phoneNumber, subscriberId, decapabilities, slot);
				
				// "0" bypasses resolveImsi, so it never changes the stored normal-IMSI flag.
				if("0".equals(finalImsi)){	
					subscriberId = finalImsi;
				}else{
					finalImsi = resolveImsi(context, finalImsi, decapabilities, slot);
					subscriberId = finalImsi;
				}	
			}
			
			if(subscriberId==null)	subscriberId="";
			
			return subscriberId;
	}

	/* (non-Javadoc)
	 * @see com.zenrivio.capability.telephony.DefaultTelephonyStrategy#getDefaultSimOperator(java.util.Collection)
	 */
	@Override
	public String getDefaultSimOperator(Collection<Capability> decapabilities) {
		
		// Despite the name, the result is a subscriber ID, taken through this class's
		// getSubscriberId.
		String phoneNumber = "";		
		
		if(decapabilities == null || decapabilities.size() == 0)
			return "";
		
		//for Multi-SIM
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
			// getDefaultSubscriberId calls getSubscriberId with slot -1. That call dispatches to
			// the override here, so IMSI resolution still applies.
			phoneNumber = getDefaultSubscriberId(decapabilities);
		}
		else { // Need to map index(subId) of preferred subscriber to slot with subscription manager - new mechanism for API level 22
				try{
					// Both calls go through reflection. Any failure, including an unboxing error,
					// returns the empty string.
					int subscriberId = (Integer) ReflectionUtils.invokeStatic(SmsManager.class,
							"getDefaultSmsSubscriptionId", null, new Object[0]);
					//get the slot from the above subId
					int slot = ((Integer) ReflectionUtils.invokeStaticByClassName("android.telephony.SubscriptionManager",
							"getSlotId", new Class[]{int.class}, new Object[]{Integer.valueOf(subscriberId)})).intValue();
					// The slot from SubscriptionManager is passed as the slot argument, not as a
					// subscription ID.
					phoneNumber = getSubscriberId(decapabilities, slot); 						
				}catch(Exception e){
					return phoneNumber;
				}	
		     }
		
		return (phoneNumber);

	}
	
}
