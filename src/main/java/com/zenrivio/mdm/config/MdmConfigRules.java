/*
 * Loads name/value rules from an XML resource once and answers lookups with a default.
 */
package com.zenrivio.mdm.config;

import android.content.Context;

import com.zenrivio.res.ResourceIds;
import com.zenrivio.utils.NamedValue;
import com.zenrivio.utils.XmlElementParser;

public class MdmConfigRules {
	private static MdmConfigRules instance = null;
	private NamedValue [] rules = null;
	
	protected MdmConfigRules(Context context) {
		this.rules = XmlElementParser.parse(context, ResourceIds.xml.mdmconfig);
	}
	
	/**
	 * The first caller's context loads the rules; later contexts are ignored.
	 */
	public static synchronized MdmConfigRules getInstance(Context context) {
		if (instance == null) {
			instance = new MdmConfigRules(context);
		}
		return instance;
	}
	
	public String resolve(String key, String defaultValue) {
		if (this.rules != null) {
			for (NamedValue nv : this.rules) {
				// The key is used as a regular expression that must match the whole rule name, and
				// the first matching rule wins. If no rule matches, or the rules are null, the
				// default is returned.
				if (nv.name.matches(key)) {
					return nv.value;
				}
			}
			return defaultValue;
		}
		return defaultValue;
	}
}
