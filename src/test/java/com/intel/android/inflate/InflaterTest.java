/*
 * Tests Inflater building an object tree from XML, and XmlUtils creating one object from an XML
 * element. The parse helper feeds an XML string to an Android pull parser, and Xml.asAttributeSet
 * over such a parser gives a Node its label attribute. Node and Leaf are minimal inflatable types.
 * Node collects children through the Inflater.Callback methods and records that inflation
 * finished. Leaf only has a public no-argument constructor.
 */
package com.intel.android.inflate;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InflaterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns a parser set on the string; nothing has been read from it yet.
     */
    private static XmlPullParser parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        return parser;
    }

    @Test
    public void buildsTreeFromTagsFactoryNamesAndPath() throws Exception {
        // Built from a parser of its own, so its label comes from that element and not from the
        // inflated document.
        final Node registered = new Node(context, Xml.asAttributeSet(parse("<n label='registered'/>")));
        // The short tag Leaf in the document below is expected to become an instance of the Leaf
        // class in the package given here.
        Inflater<Object, Node> inflater = new Inflater<>(context, "com.intel.android.inflate", null);
        // The factory answers only for the tag registered and returns the prepared Node. It
        // returns null for every other name, and those tags are still created from their class
        // names, as the assertions show.
        inflater.setFactory((name, ctx, attrs) -> "registered".equals(name) ? registered : null);
        Node root = new Node(context, Xml.asAttributeSet(parse("<n label='root'/>")));

        // The path framework, items limits inflation to what lies under items. The Leaf under
        // skipped is never created, so root gets exactly one child, the outer Node.
        inflater.inflateFromParser(parse(
                "<framework><skipped><com.intel.android.inflate.Leaf/></skipped>"
                        + "<items><com.intel.android.inflate.Node label='outer'>"
                        + "<Leaf/><registered><Leaf/></registered>"
                        + "</com.intel.android.inflate.Node></items></framework>"),
                root, true, "framework", "items");

        assertEquals(1, root.children.size());
        Node outer = (Node) root.children.get(0);
        assertEquals("outer", outer.label);
        // The outer Node received onInflateFinished through its callback.
        assertTrue(outer.finished);
        assertTrue(outer.children.get(0) instanceof Leaf);
        assertSame(registered, outer.children.get(1));
        // Children of a factory-created element are inflated into that element as well.
        assertTrue(registered.children.get(0) instanceof Leaf);
    }

    @Test
    public void xmlUtilsCreatesTheClassNamedByAttributeAtPath() throws Exception {
        // Follows the path framework, helper and instantiates the class named in its class
        // attribute with the element's attributes, which is how label h reaches Node.
        Object created = XmlUtils.createFromParser(context, parse(
                "<framework><helper class='com.intel.android.inflate.Node' label='h'/></framework>"),
                "class", "framework", "helper");
        assertEquals("h", ((Node) created).label);
        // When the path does not exist in the document, the result is null rather than an
        // exception.
        assertNull(XmlUtils.createFromParser(context, parse("<framework/>"), "class", "framework", "helper"));
    }
}

/**
 * The constructor takes a Context and an AttributeSet, the form that both Inflater and XmlUtils
 * use to instantiate a tag.
 */
class Node implements Inflater.Callback<Object> {
    final String label;
    final List<Object> children = new ArrayList<>();
    boolean finished;

    public Node(Context context, AttributeSet attrs) {
        label = attrs.getAttributeValue(null, "label");
    }

    @Override
    public void addChild(Object item) {
        children.add(item);
    }

    @Override
    public void onInflateFinished() {
        finished = true;
    }
}

/**
 * Leaf does not implement Inflater.Callback, so it cannot take children.
 */
class Leaf {
    public Leaf() {
    }
}
