/*
 * Sorts a copy of an array of strings using the collator for the default locale.
 */
package com.zenrivio.utils;

import android.util.Log;

import com.intel.android.logging.LogFacade;

import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;

public class LocaleStringSorter {
  // ////////////////////////////////////////////////////////////////////////////
  // Private constants
  // ////////////////////////////////////////////////////////////////////////////
  private static final String TAG = "StringUtils";

  // ////////////////////////////////////////////////////////////////////////////
  // Public API
  // ////////////////////////////////////////////////////////////////////////////
  public static CharSequence[] sortByLocale(CharSequence[] list) {
    // Cloning leaves the caller's array in its original order; only the copy is sorted.
    CharSequence[] sortedList = list.clone();
    Locale loc = Locale.getDefault();

    boolean bOK = false;
    // The search for the default locale among the collator locales only decides which message is
    // logged; the sort below runs either way.
    for (Locale l : Collator.getAvailableLocales()) {
      if (l.equals(loc)) {
        bOK = true;

        if (LogFacade.isLoggable(TAG, Log.INFO)) {
          LogFacade.info(TAG, l + " supported!");
        }

        break;
      }
    }

    if (!bOK) {
      if (LogFacade.isLoggable(TAG, Log.INFO)) {
        LogFacade.info(TAG, loc + " not supported!");
      }
    }

    // The collator compares by the locale's rules rather than by raw character codes, as a plain
    // string sort would.
    Arrays.sort(sortedList, Collator.getInstance(loc));
    return sortedList;
  }
}
