/*
 * Builds a tree of objects from XML, turning each start tag into an object through the optional
 * Factory or, when the factory returns null, by loading a class named after the tag and calling
 * one of its public constructors. inflateFromParser walks down to the tag chosen by a path of tag
 * names and either creates it or merges into the supplied root. parseChildren then recurses
 * depth-first, giving each created child to its parent's Callback.addChild and calling
 * onInflateFinished when a parent's children are done.
 */
package com.intel.android.inflate;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.InflateException;

import com.intel.android.logging.LogFacade;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Inflater<T, P extends Inflater.Callback<T>> {
	public static interface Callback<T>  {
		public void addChild(T item);
		public void onInflateFinished();
	}

	private final Context context;
	/**
	 * Keyed by the tag name as written, not by the prefixed class name, so one name maps to one
	 * constructor for the life of this inflater.
	 */
	private final HashMap<String, Constructor<? extends T>> constructorCache = new HashMap<>();
	private Factory<T> factory;
	/**
	 * Put in front of tag names that contain no dot; when null, the bare name is loaded.
	 */
	private String defaultPackage;

	public Inflater(Context context) {
		this(context, null, null);
	}

	public Inflater(Context context, String defaultPackage, Factory<T> factory) {
		this.context = context;
		this.defaultPackage = defaultPackage;
		this.factory = factory;
	}

	@SuppressWarnings("unchecked")
	private T loadView(String name, String prefix, AttributeSet attrs) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		Constructor<? extends T> constructor = constructorCache.get(name);

		if(constructor == null) {
			constructor = findConstructor((Class<? extends T>)context.getClassLoader().loadClass(prefix != null ? (prefix + "." + name) : name));
			constructorCache.put(name, constructor);
		}

		return instantiate(constructor, attrs);
	}

	private T instantiate(Constructor<? extends T> constructor, AttributeSet attrs) throws IllegalAccessException, InstantiationException, InvocationTargetException {
		// findConstructor only returns constructors with two, one or no parameters, so the count
		// picks the arguments: (context, attrs), (context) or none.
		switch(constructor.getParameterTypes().length) {
			default:
				return constructor.newInstance();
			case 1:
				return constructor.newInstance(context);
			case 2:
				return constructor.newInstance(context, attrs);
		}
	}

	/**
	 * Tries (Context, AttributeSet), then (Context), then no arguments; only the last failure
	 * escapes, as NoSuchMethodException.
	 */
	private Constructor<? extends T> findConstructor(Class<? extends T> viewClass) throws NoSuchMethodException {
		try {
			return viewClass.getConstructor(Context.class, AttributeSet.class);
		}
		catch (Exception e) {
			LogFacade.verbose("Inflater", "getConstructor(Context, AttributeSet)", e);

			try {
				return viewClass.getConstructor(Context.class);
			}
			catch (Exception e2) {
				LogFacade.verbose("Inflater", "getConstructor(Context)", e2);

				return viewClass.getConstructor();
			}
		}
	}

	public Context getContext() {
		return this.context;
	}

	public T inflate(int resource, P config, boolean attachToRoot, String... path) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XmlPullParserException {
		final XmlResourceParser parser = getContext().getResources().getXml(resource);
		try {
			return inflateFromParser(parser, config, attachToRoot, path);
		}
		finally {
			parser.close();
		}
	}

	protected final T createItemFromTag2(String name, AttributeSet attrs) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		try {
			T view = null;
			if(factory != null) {
				view = factory.createItem(name, context, attrs);
			}
			if(view == null) {
				// For example, tag Foo with defaultPackage a.b loads a.b.Foo, while x.y.Foo is
				// loaded as written.
				if(-1 == name.indexOf('.')) {
					view = loadView(name, defaultPackage, attrs);
				}
				else {
					view = loadView(name, null, attrs);
				}
			}
			return view;
		}
		catch(Exception e) {
			// Failures are logged only when WARN is loggable, though at info level, and are then
			// rethrown unchanged.
			if(LogFacade.isLoggable("Inflater", Log.WARN)) {
				LogFacade.info("Inflater", "createItemFromTag(" + name + ")", e);
			}
			throw e;
		}
	}

	protected T createChild(XmlPullParser parser, AttributeSet attrs) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XmlPullParserException {
		final T view = createItemFromTag2(parser.getName(), attrs);
		// The whole subtree is built before the caller adds this item to its parent.
		parseChildren(parser, view, attrs);
		return view;
	}

	@SuppressWarnings("unchecked")
	public T inflateFromParser(XmlPullParser parser, P config, boolean attachToRoot, String... path) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XmlPullParserException {
		// The root starts as config, so when no tag matches the path, config is returned and
		// nothing is created.
		T root = (T)config;

		int depth = 1;
		int tp;
		while ((tp = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if (tp == XmlPullParser.START_TAG) {
				final int d = parser.getDepth();
				final String name;
				// filter the nodes by depth and name,
				// stop processing if node depth is above the wanted
				if (d <= depth)
				{
					if(d < depth) {
						depth = d;
					}
					name = parser.getName();
					// With path {a, b}, tag a at depth 1 matches path[0] and depth becomes 2; tag
					// b at depth 2 makes depth 3, which is past the path length, so b is selected.
					// An empty path selects the first start tag. Deeper tags are ignored, and a
					// shallower tag pulls depth back so that its siblings are checked again.
					if((path.length == 0) || name.equals(path[depth-1])) {
						++depth;
						if (depth > path.length) {
							// this is the node we are looking for:
							// stop the parsing and return the attributes
							final AttributeSet attrs = Xml.asAttributeSet(parser);
							// With attachToRoot or a merge tag, no object is made for the selected
							// tag and its children go straight into config, which must then be
							// non-null.
							if (!attachToRoot && !"merge".equals(name)) {
								final T item = createItemFromTag2(name, attrs);
								if(config != null) {
									config.addChild(item);
								}
								else {
									root = item;
								}
							}
							else {
								if(config == null) {
									throw new InflateException("<merge /> can be used only with a valid root");
								}
							}

							// Children go into root, which is config whenever config is non-null;
							// they go into the new item only when config is null.
							parseChildren(parser, root, attrs);
							break;
						}
					}
				}
			}
		}

		return root;
	}

	public void setFactory(Factory<T> factory) {
		this.factory = factory;
	}


	@SuppressWarnings("unchecked")
	protected final void parseChildren(XmlPullParser parser, T parent, AttributeSet attrs) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XmlPullParserException {
		// The loop stops at the end tag back at this depth, and because createChild consumes each
		// nested subtree, every start tag seen here is a direct child.
		final int depth = parser.getDepth();
		int type;

		// attrs comes from Xml.asAttributeSet, which proxies the parser, so the same object
		// describes whichever tag the parser is on.
		while (((type = parser.next()) != XmlPullParser.END_DOCUMENT) && ((type != XmlPullParser.END_TAG) || (parser.getDepth() > depth))) {
			if (type != XmlPullParser.START_TAG) {
				continue;
			}

			((Callback<T>) parent).addChild(createChild(parser, attrs));
		}

		if(parent instanceof Callback) {
			((Callback<?>) parent).onInflateFinished();
		}
	}

	public static interface Factory<T> {
		public T createItem(String name, Context context, AttributeSet attrs);
	}
}
