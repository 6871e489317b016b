/*
 * Process-wide registry that collects services from providers and XML resources, then initializes
 * them in registration order while letting each service pull in its dependencies on demand.
 * initialize2 moves state from 0 to 1 while providers are added and resources inflated, to 2 while
 * services are initialized, and to 3 when done. It wakes waiters on lock at each step and notifies
 * listeners at the end. During inflation the manager is both the Inflater's factory and the parent
 * callback that registers each created item.
 */
package com.intel.android.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.intel.android.util.SnapshotList;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public final class ServiceManager implements Inflater.Factory<Object>, Inflater.Callback<Object>
{
	private static class Resolver
	{
		/**
		 * Holds services whose initialize3 returned normally; a failed one stays out and is tried
		 * again on a later resolve.
		 */
		private final Set<Service2> initialized = new HashSet<>();
		private final Set<Service2> resolving = new HashSet<>();

		public void resolve(Service2 service) {
			boolean success = false;

			synchronized (this) {
				if(initialized.contains(service)) {
					// nothing to do, already initialized
					return;
				}
				// A service already in progress, as when A needs B and B needs A, returns without
				// a second initialize3, so its caller gets it before it has finished initializing.
				if(resolving.contains(service)) {
					LogFacade.info("Framework", "Recursive dependency detected", new Exception("Stack"));
					// we can't resolve this recursive dependency
					return;
				}
				resolving.add(service);
			}

			// initialize3 runs outside the monitor, so it can call findService, which resolves
			// dependencies through this same resolver.
			try {
				service.initialize3();
				success = true;
			}
			catch(Throwable e) {
				if(LogFacade.isLoggable("Framework", Log.WARN)) {
					LogFacade.info("Framework", "Initializing service(" + service.getName2() + ")", e);
				}
			}

			synchronized (this) {
				resolving.remove(service);
				if(success) {
					initialized.add(service);
				}
			}
		}

		public void resolveAll(Collection<Service2> services) {
			for(Service2 service : services) {
				resolve(service);
			}
		}
	}

	public interface Listener
	{
		public void onReady();
	}

	private static volatile ServiceManager instance = null;

	private final Context context;
	/**
	 * Volatile so that waitUntilInflated, waitInitialization and isInitialized can test it without
	 * lock before waiting on lock.
	 */
	private volatile int state = 0;
	private final SnapshotList<Listener> listeners = new SnapshotList<>();
	private final Map<String, Service2> services = new HashMap<>();
	private final SnapshotList<Service2> orderedServices = new SnapshotList<>();
	/**
	 * Used for alias lookup only until initialization finishes, when the list is cleared.
	 */
	private final LinkedList<ServiceProvider> providers = new LinkedList<>();
	private final Object lock = new Object();
	/**
	 * Non-null only while state is 2, the phase in which findService initializes what it returns.
	 */
	private Resolver resolver = null;

	private ServiceManager(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	public void onInflateFinished() {
		// NOTHING TO DO
	}

	/**
	 * Double-checked creation on the volatile field; the context passed after the first call is
	 * ignored.
	 */
	public static ServiceManager getInstance(Context context) {
		if(null == ServiceManager.instance) {
			synchronized (ServiceManager.class) {
				if(null == ServiceManager.instance) {
					ServiceManager.instance = new ServiceManager(context);
				}
			}
		}
		return ServiceManager.instance;
	}

	private void inflateResource(int resource) {
		try {
			// Built without a default package, so tags that createItem does not answer must name a
			// fully qualified class.
			final Inflater<Object, Inflater.Callback<Object>> inflater = new Inflater<>(context);

			inflater.setFactory(this);
			// attachToRoot true means the XML root element creates nothing. Its child tags such as
			// service return this manager from createItem, so the tags nested inside them are
			// registered through addChild.
			inflater.inflate(resource, new Inflater.Callback<Object>() {
				@Override
				public void addChild(Object item) {
					// nothing to do here
					// (all children are added in the Factory)
				}

				@Override
				public void onInflateFinished() {
					// nothing to do
				}
			}, true);
		}
		catch(Exception e) {
			LogFacade.info("Framework", "Inflating...", e);
		}
	}

	private void addProvider(ServiceProvider provider) {
		synchronized (lock) {
			// addFirst gives later providers priority in alias lookup; provided items are
			// registered outside the lock.
			providers.addFirst(provider);
		}

		for(Object item : provider.getProvidedItems()) {
			addChild(item);
		}
	}

	@SuppressLint("NewApi")
	private static void logPermissions(Context context) {
		if(LogFacade.isLoggable("Framework", Log.DEBUG)) {
			final PackageManager pm = context.getPackageManager();

			try {
				final PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
				// From JELLY_BEAN on, grant flags come with the package info; older versions ask
				// checkPermission for each permission.
				if(Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
					for(int i = 0; i < pi.requestedPermissions.length; i++) {
						LogFacade.debug(
							"Framework",
							pi.requestedPermissions[i] + " = " + ((pi.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0 ? "Granted" : "Denied")
						);
					}
				}
				else {
					final String packageName = context.getPackageName();
					for(String permission : pi.requestedPermissions) {
						LogFacade.debug(
							"Framework",
							permission + " = " + ((pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED) ? "Granted" : "Denied")
						);
					}
				}
			}
			catch(Exception e) {
				LogFacade.info("Framework", "dump", e);
			}
		}
	}

	public Service2 addService(Service2 service) {
		synchronized (lock) {
			// Keyed by getName2. A different service under the same name takes the old one's place
			// in the order and the old one is returned; re-adding the same instance returns null
			// and changes nothing.
			Service2 previous = services.put(service.getName2(), service);

			if(previous == service) {
				previous = null;
			}
			else if(previous != null) {
				orderedServices.replace(previous, service);
			}
			else {
				orderedServices.add(service);
			}

			return previous;
		}
	}

	public Service2 findService(String name) {
		final Service2 service;
		final Resolver r;

		synchronized (lock) {
			Service2 ret = services.get(name);

			if(ret == null) {
				// Aliases are tried newest provider first, and the first alias naming a registered
				// service wins.
				for(ServiceProvider provider : providers) {
					final String aliased = provider.resolveAlias(name);

					if(aliased != null) {
						if((ret = services.get(aliased)) != null) {
							break;
						}
					}
				}
			}

			service = ret;
			r = resolver;
		}

		// Resolving after the lock is released keeps initialize3 from running while lock is held.
		if(r != null && service != null)
			r.resolve(service);

		return service;
	}

	@Override
	public Object createItem(String name, Context context, AttributeSet attrs) {
		// These wrapper tags return the manager itself, so the Inflater makes it the parent of the
		// tags inside them. Any other tag is looked up as a service name.
		if((name.equals("service")) || (name.equals("builder")) || name.equals("observer")) {
			return this;
		}
		else {
			return findService(name);
		}
	}

	public void reset2() {
		// Blocks until initialization has finished, then resets in registration order; one failing
		// reset does not stop the rest.
		waitInitialization();

		for(Service2 service : orderedServices.getSnapshot()) {
			try {
				service.reset();
			}
			catch(Throwable e) {
				if(LogFacade.isLoggable("Framework", Log.WARN)) {
					LogFacade.info("Framework", "reset(" + service + ")", e);
				}
			}
		}
	}

	public void addListener(Listener listener) {
		this.listeners.add(listener);
		synchronized (lock) {
			// A listener added after initialization is called at once; earlier ones are called at
			// the end of initialize2.
			if(3 != state) {
				return;
			}
		}
		listener.onReady();
	}

	@Override
	public void addChild(Object item) {
		if(item instanceof ServiceProvider) {
			addProvider((ServiceProvider) item);
		}
		else if(item instanceof Service2) {
			addService((Service2) item);
		}
		else if(item instanceof Listener) {
			addListener((Listener) item);
		}
		else if(LogFacade.isLoggable("Framework", Log.WARN)) {
			LogFacade.warn("Framework", "addItem() doesn't support " + item.getClass());
		}
	}

	public void initialize2(Object... createArgs) {
		synchronized (lock) {
			// Only the first call runs; later calls log and return.
			if(0 != state) {
				if(LogFacade.isLoggable("Framework", Log.WARN)) {
					LogFacade.warn("Framework", "initialize() conflicting, mState = " + state);
				}
				return;
			}
			state = 1;
		}

		logPermissions(context);

		// Adding providers and inflating resources
		for (Object item : createArgs) {
			if(item instanceof ServiceProvider) {
				addProvider((ServiceProvider) item);
			}
			else if(item instanceof Integer) {
				inflateResource(((Integer) item).intValue());
			}
			else if(LogFacade.isLoggable("Framework", Log.WARN)) {
				LogFacade.warn("Framework", "initialize() doesn't support " + item.getClass());
			}
		}

		// Resolving dependencies and initializing the services
		synchronized (lock) {
			state = 2;
			lock.notifyAll();

			resolver = new Resolver();
		}
		// Services already initialized through findService are skipped by the resolver.
		resolver.resolveAll(orderedServices.getSnapshot());

		synchronized (lock) {
			state = 3;
			lock.notifyAll();

			// From here on, findService neither follows aliases nor initializes what it finds.
			providers.clear();
			resolver = null;
		}

		for(Listener listener : listeners.getSnapshot()) {
			listener.onReady();
		}

		LogFacade.debug("Framework", "Initialized");
	}

	public void onLowMemory2() {
		if(isInitialized()) {
			for(Service2 s : orderedServices.getSnapshot()) {
				try {
					s.onLowMemory();
				}
				catch(Throwable e) {
					if(LogFacade.isLoggable("Framework", Log.WARN)) {
						LogFacade.info("Framework", "onLowMemory(" + s + ")", e);
					}
				}
			}
		}
	}

	public void removeListener(Listener listener) {
		this.listeners.remove(listener);
	}

	public void waitUntilInflated()
	{
		// Returns once state reaches 2, after every createArgs item has been handled; interrupts
		// are logged and the wait goes on.
		if(1 == state || state == 0) {
			synchronized (lock) {
				while(1 == state || state == 0) {
					if(LogFacade.isLoggable("Framework", Log.DEBUG)) {
						LogFacade.debug("Framework", "waitUntilInflated: current = " + state);
					}
					try {
						lock.wait();
					}
					catch(Exception e) {
						if(LogFacade.isLoggable("Framework", Log.DEBUG)) {
							LogFacade.verbose("Framework", "waitUntilInflated", e);
						}
					}
				}
			}
		}
	}

	public void waitInitialization()
	{
		if(3 != state) {
			synchronized (lock) {
				while(3 != state) {
					if(LogFacade.isLoggable("Framework", Log.DEBUG)) {
						LogFacade.debug("Framework", "waitInitialization: current = " + state);
					}
					try {
						lock.wait();
					}
					catch(Exception e) {
						if(LogFacade.isLoggable("Framework", Log.DEBUG)) {
							LogFacade.verbose("Framework", "waitInitialization", e);
						}
					}
				}
			}
		}
	}

	public boolean isInitialized() {
		if(3 == state) {
			return true;
		}
		synchronized (lock) {
			return (3 == state);
		}
	}
}
