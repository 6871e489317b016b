/*
 * Keeps an in-memory set of normalized phone numbers taken from the contacts storage and answers
 * whether a given number is among them. init must run first: it fetches the storage, registers a
 * change observer, creates the cache and fills it. After that, each change the storage reports
 * leads to a full reload of the set. release and finalize unregister the observer.
 */
package com.zenrivio.csf.frame;

import android.database.ContentObserver;
import android.os.Handler;

import com.intel.android.concurrent.MainThreadHandler;
import com.zenrivio.csf.data.phone.NumberNormalizer;
import com.zenrivio.utils.keyword.HashKeywordSet;
import com.zenrivio.utils.keyword.KeywordSet;
import com.zenrivio.utils.phone.contacts.ContactsStorage;
import com.zenrivio.utils.phone.contacts.ContactsStorageFactory;

import java.lang.ref.WeakReference;

public class ContactsList implements FirewallService {
	protected ContactsStorage contactsSource;
	protected ContentObserver observer;
	protected KeywordSet numberCache;
	protected NumberNormalizer normalizer;

	/**
	 * Holds its owner only through a weak reference, so being registered with the storage does not
	 * keep the ContactsList reachable; that lets finalize run and unregister it.
	 */
	protected static class ContactsObserver extends ContentObserver {
		private final WeakReference<ContactsList> ownerRef;
		public ContactsObserver(ContactsList owner, Handler handler) {
			super(handler);
			ownerRef = new WeakReference<ContactsList>(owner);
		}

		@Override
		public void onChange(boolean selfChange) {
			ContactsList owner = ownerRef.get();
			// If the owner has already been collected, the change notice is ignored.
			if (owner != null) {
				owner.reloadContacts();
			}
		}
	}

	public ContactsList() {

	}

	@Override
	public void release() {
		synchronized (this) {
			// The null check lets release run more than once, for example explicitly and again
			// from finalize, and run before init without touching contactsSource.
			if (observer != null) {
				contactsSource.unregisterObserver(observer);
				observer = null;
			}
		}
	}

	@Override
	public void init(FirewallFrame frame) {
		synchronized (this) {
			contactsSource = ContactsStorageFactory.getInstance(frame.getContext());
			// ContentObserver delivers onChange through the handler given here, so reloads
			// triggered by contact changes arrive on that handler's thread.
			observer = new ContactsObserver(this, new MainThreadHandler());
			contactsSource.registerObserver(observer);
			// The cache must exist before reloadContacts fills it, so this line has to stay ahead
			// of the reload call below.
			numberCache = new HashKeywordSet();
			normalizer = new NumberNormalizer(frame.getContext());
			reloadContacts();
		}
	}

	public boolean isInContacts(String number) {
		boolean result;
		synchronized (this) {
			// The lookup is normalized the same way as the stored entries, so differently
			// formatted forms of one number can match; the 1 mirrors the value used in add.
			result = numberCache.contains(normalizer.normalize(number), 1);
		}
		return result;
	}

	protected void reloadContacts() {

		// The cache is cleared first and rebuilt in full, so removed contacts drop out rather than
		// lingering.
		numberCache.clear();

		for (ContactsStorage.ContactEntry entry : contactsSource.getContacts()) {
			numberCache.add(normalizer.normalize(entry.number), 1);
		}
	}

	@Override
	public void finalize() throws Throwable {
		release();
		super.finalize();
	}
}
