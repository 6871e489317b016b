/*
 * Mutable pair of element name and text value, filled by XmlElementParser.
 */
package com.zenrivio.utils;

public class NamedValue {
    public String name = null;
    public String value = null;

    public NamedValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
