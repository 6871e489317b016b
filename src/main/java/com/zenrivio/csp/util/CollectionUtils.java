package com.zenrivio.csp.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CollectionUtils {
	public static String joinStrings(ArrayList<String> input, String delim) {
		return joinStrings((List<String>) input, delim);
	}
	public static String joinStrings(List<String> input, String delim) {
		StringBuffer sb = new StringBuffer();
		for (String str : input) {
			sb.append(str + delim);
		}
		if (sb.length() > 0) {
			// Removes one character, which is the trailing delimiter for a one-character delim:
			// ["a","b"] with "," gives "a,b". An empty list gives "".
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}
	/**
	 * Merges the receiver's entries into the sender; on a key conflict (ignoring case) the sender's entry is
	 * removed and replaced by the receiver's.
	 * @param receiver the entries to add
	 * @param sender the map that receives the entries
	 * @return the sender map
	 */
	public static HashMap<String, String> mergeMaps(HashMap<String, String> receiver, HashMap<String, String> sender) {
		for (Map.Entry<String, String> pair : receiver.entrySet()) {
			Iterator<Map.Entry<String, String>> it = sender.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				// Keys matching without regard to case are removed, so the receiver's spelling
				// wins: sender {"Env":"x"} plus receiver {"env":"y"} gives {"env":"y"}.
				if (pair.getKey().compareToIgnoreCase(entry.getKey()) == 0) {
					// Remove duplicate key from sender value
					it.remove();
				}
			}
			sender.put(pair.getKey(), pair.getValue());
		}
		return sender;
	}
}
