/*
 * Finds the start tag chosen by a path of nested tag names and exposes its attributes, optionally
 * building an object of the class named by one of them. createFromResource opens an XML resource
 * and closes it once createFromParser, which works from the attributes findAttributeSet returns,
 * has finished.
 */
package com.intel.android.inflate;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlUtils {
	public static AttributeSet findAttributeSet(XmlPullParser parser, String... path) throws IOException, XmlPullParserException {
		AttributeSet ret = null; // default value (when not found)

		int depth = 1;
		int tp;
		while ((tp = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if (tp == XmlPullParser.START_TAG) {
				final int d = parser.getDepth();
				// filter the nodes by depth and name,
				// stop processing if node depth is above the wanted
				if (d <= depth) {
					if (d < depth) { // re-synchronize the depth (node skipped)
						depth = d;
					}

					final String name = parser.getName();
					// Path {a, b} selects a tag b directly inside a top-level tag a. An empty path
					// selects the first start tag. Tags that fail to match are skipped together
					// with their subtrees.
					if (path.length == 0 || name.equals(path[depth - 1])) {
						if (++depth > path.length) {
							// this is the node we are looking for:
							// stop the parsing and return the attributes
							ret = Xml.asAttributeSet(parser);
							break;
						}
					}
				}
			}
		}
		return ret;
	}

	public static Object createFromResource(Context context, int resource, String nameAttribute, String... path)
		throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
		InvocationTargetException, XmlPullParserException
	{
		final XmlResourceParser reader = context.getResources().getXml(resource);

		try {
			return createFromParser(context, reader, nameAttribute, path);
		}
		finally {
			reader.close();
		}
	}

	public static Object createFromParser(Context context, XmlPullParser parser, String nameAttribute, String... path)
		throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
		InvocationTargetException, XmlPullParserException
	{
		final AttributeSet attributeSet = findAttributeSet(parser, path);
		Object ret = null; // default value (when not found)

		// Null is returned when the path or the attribute is absent. Otherwise the named class
		// needs a public (Context, AttributeSet) constructor, which gets the live attribute set
		// while the parser still sits on the selected tag.
		if(attributeSet != null) {
			final String name = attributeSet.getAttributeValue(null, nameAttribute);
			if (null != name) {
				final Class<?> entityClass = context.getClassLoader().loadClass(name);
				final Constructor<?> constructor = entityClass.getConstructor(Context.class, AttributeSet.class);
				ret = constructor.newInstance(context, attributeSet);
			}
		}
		return ret;
	}
}
