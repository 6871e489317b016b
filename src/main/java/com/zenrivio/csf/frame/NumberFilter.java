/*
 * Decides whether a number is blocked, using the white list, black list and contacts services
 * fetched from the frame. listId is passed to both lists' contains checks; the two factory methods
 * differ only in using 1 or 2. An empty or null number is handled before the mode, and the mode
 * then selects one of four policies, with any other value letting the number through.
 */
package com.zenrivio.csf.frame;

import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.csf.filter.FilterStrategy;
import com.zenrivio.debug.LogUtils;

class NumberFilter implements FilterStrategy {
	private String tag = "NumberFilterStrategy";

	private final int listId;
	private final WhiteList whiteList;
	private final BlackList blackList;
	private final ContactsList contactsList;

	/**
	 * The default mode 3 blocks only numbers found on the black list.
	 */
	private int mode = 3;
	private boolean blockAnonymous = true;
	private boolean enableLog = true;
	private boolean enableCache = true;
	private boolean enableTrace = true;
	private boolean useContacts = true;

	private boolean forceAll = false;

	protected NumberFilter(int listId, WhiteList whiteList,
			BlackList blackList,
			ContactsList contactsList) {
		this.listId = listId;
		this.whiteList = whiteList;
		this.blackList = blackList;
		this.contactsList = contactsList;

	}

	public static NumberFilter createFilterModeOne(FirewallFrame frame) {

		WhiteList whiteList = (WhiteList) frame.getService(FirewallFrame.Service.WhiteList);

		BlackList blackList = (BlackList) frame.getService(FirewallFrame.Service.BlackList);

		ContactsList contactsList = (ContactsList) frame
				.getService(FirewallFrame.Service.ContactsList);

		return new NumberFilter(1, whiteList, blackList, contactsList);

	}

	/**
	 * The casts assume the frame returns these exact service types; any other type throws
	 * ClassCastException here.
	 */
	public static NumberFilter createFilterModeTwo(FirewallFrame frame) {

		WhiteList whiteList = (WhiteList) frame.getService(FirewallFrame.Service.WhiteList);

		BlackList blackList = (BlackList) frame.getService(FirewallFrame.Service.BlackList);

		ContactsList contactsList = (ContactsList) frame
				.getService(FirewallFrame.Service.ContactsList);

		return new NumberFilter(2, whiteList, blackList, contactsList);

	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setUseContacts(boolean isUseContacts) {
		this.useContacts = isUseContacts;
	}

	@Override
	public boolean isBlocked(String number) {

		// Starts as true so that mode 4 blocks every number just by breaking out of the switch.
		boolean blocked = true;

		// This check comes before the switch, so while blockAnonymous is set, a null or empty
		// number is blocked even in mode 0.
		if (blockAnonymous && (number == null || number.length() == 0)) {
			LogFacade.debug(tag, "Annoymous number blocked");
			return true;
		}
		switch (mode) {
		case 0:
			blocked = false;
			break;
		// Allow-only mode: with useContacts on, 555 is let through when it is on the white list or
		// in the contacts and blocked otherwise. The contacts check is skipped when useContacts is
		// off.
		case 2:
			// It doesn't lookup black list
			if (whiteList.contains(number, listId)) {

				blocked = false;

			} else if (useContacts && contactsList.isInContacts(number)) {

				blocked = false;

			} else if (LogFacade.isLoggable(tag, Log.DEBUG)) {
				LogFacade.debug(tag, "White list: The number "
						+ LogUtils.sanitize(number)
						+ "is not in white list, blocked");
			}

			break;
		// Black-list mode: a number is blocked only when blackList.contains returns true for this
		// listId.
		case 3:
			if (blackList.contains(number, listId)) {
				if (LogFacade.isLoggable(tag, Log.DEBUG)) {
					LogFacade.debug(tag, "Black list:The number "
							+ LogUtils.sanitize(number)
							+ "is in block list, blocked");
				}
			} else {
				blocked = false;
			}
			break;
		case 4:
			if (LogFacade.isLoggable(tag, Log.DEBUG)) {
				LogFacade.debug(tag, "Black all:The number "
						+ LogUtils.sanitize(number) + " blocked");
			}
			break;
		// Unknown mode values, including 1, let every non-anonymous number through.
		default:
			blocked = false;
			break;
		}

		return blocked;
	}

	public void setBlockAnonymous(boolean blockAnonymous) {
		this.blockAnonymous = blockAnonymous;
	}

}
