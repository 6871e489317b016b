package com.zenrivio.utils.keyword;

import com.intel.android.logging.LogFacade;

import java.util.Vector;

/**
 * This class is used to match key words in a text.
 */
public class KeywordFilter {

	private String tag = "KeywordMatch";

	/**
	 * Control variable, whether we should skip case sensitive.
	 */
	private boolean caseInsensitive;
	/**
	 * Duplicates are allowed; removeKeyword removes only the first occurrence.
	 */
	private final Vector<String> keywords;

	/**
	 * The constructor of the class.
	 */
	public KeywordFilter() {
		keywords = new Vector<String>();
		caseInsensitive = true;
	}

	/**
	 * Clear all keywords.
	 */
	public void clear() {
		keywords.removeAllElements();
	}

	/**
	 * Add a new keyword to keywords array.
	 * 
	 * @param keyword
	 *            The keyword to be add.
	 * @return Always true.
	 */
	public boolean addKeyword(String keyword) {
		keywords.add(keyword);
		return true;
	}

	/**
	 * Remove a keyword from keywords array.
	 * 
	 * @param keyword
	 *            the keyword to be removed.
	 */
	public void removeKeyword(String keyword) {
		keywords.remove(keyword);
	}

	/**
	 * Checks whether the text contains any keyword.
	 * 
	 * @param text
	 *            The original text waiting for key word match.
	 * @return True if text matches, false if text doesn't match.
	 */
	public boolean containsKeyword(String text) {
		int i;
		int cnt = keywords.size();
		String tmp;
		byte[] input = caseInsensitive ? text.toLowerCase().getBytes() : text.getBytes();
		for (i = 0; i < cnt; i++) {
			tmp = keywords.elementAt(i);
			byte[] pattern = caseInsensitive ? tmp.toLowerCase().getBytes() : tmp.getBytes();
			// A new matcher is built for every keyword on every call.
			PatternMatcher matcher = new PatternMatcher(pattern);
			int num = matcher.search(input);
			if (num != -1) {
				if (LogFacade.isLoggable(tag, 3)) {
					LogFacade.debug(tag, "Keyword match: The text " + text + "is in keyword list, blocked");
				}
				return true;
			}
		}

		return false;
	}
}
