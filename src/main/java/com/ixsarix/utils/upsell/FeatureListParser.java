/*
 * SAX handler that turns the feature list XML into Feature objects and keeps only the visible
 * ones. A "feed" start element creates a fresh result list and stack. Each "feature" start element
 * builds a Feature from its title, name and isSubFeature attributes and pushes it. The matching
 * end element pops it, checks each pipe-separated part of its name against the JunkFilou filter,
 * and appends it if any part is visible. After parsing, getFeatures returns that list, or null if
 * no "feed" element was seen.
 */
package com.ixsarix.utils.upsell;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.junkfilou.JunkFilouApi;
import com.zenrivio.junkfilou.JunkFilouDelegate;

import java.util.ArrayList;
import java.util.Stack;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FeatureListParser extends DefaultHandler {

    private static final String tag = FeatureListParser.class.getSimpleName();
    private ArrayList<Feature> features = null;
    /**
     * Features are pushed on start and popped on end, so with nested feature elements each end
     * element gets back its own Feature.
     */
    private Stack<Feature> featureStack = null;

    private Feature currentFeature;
    JunkFilouApi filter;
    /**
     * The pattern is compiled once because splitting runs for every feature; the pipe is escaped
     * because it is regex alternation.
     */
    static private final Pattern pipePattern = Pattern.compile("\\|");

    private String[] splitPipe(String str) {
        if (str != null) {
            return pipePattern.split(str);
        } else {
            return null;
        }
    }

    public FeatureListParser(final Context context) {
        filter = new JunkFilouDelegate(context);
    }

    public ArrayList<Feature> getFeatures() {
        return features;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // Element text is ignored; only attributes carry data.
        super.characters(ch, start, length);

    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);
        if ("feature".equals(localName)) {
            currentFeature = featureStack.pop();
            String feature = currentFeature.getName();
            // Example: with name "a|b", where a is premium and hidden and b is free and visible,
            // the loop marks the feature free at b, adds it once and returns. Parts checked before
            // the first visible one can still mark it free. If no part is visible, the feature is
            // dropped.
            String[] splits = splitPipe(feature);
            if (splits != null) {
                for (String split : splits) {
                    if (!filter.isFeaturePremium2(split)) {
                        currentFeature.setFree(true);
                    }
                    if (filter.isFeatureVisible2(split)) {
                        features.add(currentFeature);
                        return;
                    }
                }
            }
        } else if ("feed".equals(localName)) {
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if ("feed".equals(localName)) {
            features = new ArrayList<Feature>();
            featureStack = new Stack<Feature>();
        } else if ("feature".equals(localName)) {
            currentFeature = new Feature();
            // A "feature" element before any "feed" element finds featureStack null and throws
            // NullPointerException.
            featureStack.push(currentFeature);
            String title = attributes.getValue("title");
            // A missing or non-numeric title throws NumberFormatException and a missing
            // isSubFeature throws NullPointerException; either one ends the parse.
            currentFeature.setTitle(Integer.parseInt(title));
            currentFeature.setName(attributes.getValue("name"));
            String isSubFeature = attributes.getValue("isSubFeature");
            currentFeature.setSubFeature((isSubFeature.equalsIgnoreCase("true")) ? true : false);
        }
        if (LogFacade.isLoggable(tag, Log.DEBUG))
            LogFacade.debug(tag, "Start element name= " + attributes.getValue("name"));
    }
}
