/*
 * Builds a table from command keywords, read from string-array resources, to a fixed command name
 * such as LOCK, WIPE or LOCATE, and answers lookups against it. The private constructor, reached
 * through create, loads all arrays once, and lookup normalises its input before querying the
 * table.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.content.ContextWrapper;

import com.zenrivio.resources.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CommandKeywordMap {
    private final Map<String, String> keywordMap = new HashMap<String, String>();

    /**
     * Arrays load in the order below. If a keyword appears in two arrays, it keeps the name from
     * the later one, because HashMap.put replaces the earlier value.
     */
    private CommandKeywordMap(Context context) {
        ContextWrapper wrapper = new ContextWrapper(context);
        // Load Secure keywords
        loadKeywords(wrapper, R.array.ws_secureKeywordArray, "SECURE");

        // Load Lock commands
        loadKeywords(wrapper, R.array.ws_lockCommandArray, "LOCK");

        // Load Unlock commands
        loadKeywords(wrapper, R.array.ws_unlockCommandArray, "UNLOCK");

        // Load Wipe commands
        loadKeywords(wrapper, R.array.ws_wipeCommandArray, "WIPE");

        // Load locate commands
        loadKeywords(wrapper, R.array.ws_locateCommandArray, "LOCATE");

        // Load alarm tokens
        loadKeywords(wrapper, R.array.ws_alarmTokenArray, "ALARM");

        // Load reset commands
        loadKeywords(wrapper, R.array.ws_resetCommandArray, "RESET");

        // Load mugshot commands
        loadKeywords(wrapper, R.array.ws_mugshotCommandArray, "MESSAGE");
    }

    public static CommandKeywordMap create(Context context) {
        return new CommandKeywordMap(context);
    }

    private void loadKeywords(ContextWrapper wrapper, int array, String value) {
        String[] keywords = wrapper.getResources().getStringArray(array);
        for (int i = 0; i < keywords.length; i++) {
            keywordMap.put(keywords[i], value);
        }
    }

    /**
     * Uppercases with Locale.US so the result doesn't depend on the device locale, then trims, so
     * " lock " queries the key "LOCK". Returns null for a null keyword or for one not in the
     * table.
     */
    public String lookup(String keyword) {
        if (keywordMap != null && keyword != null) {
            return keywordMap.get(keyword.toUpperCase(Locale.US).trim());
        }

        return null;

    }
}
