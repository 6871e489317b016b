package com.zenrivio.utils;

/**
 * <code>Text output interface.</code>
 * <p>
 * This interface should be implemented by control to display text stream.
 * 
 */
public interface TextOutput {

    /**
     * Enable\disable the output.
     * 
     * @param enable
     *            true for enable.
     */
    public abstract void setEnabled(boolean enable);

    /**
     * Append text to output.
     * 
     * @param text
     *            new append text.
     */
    public abstract void append(CharSequence text);

    /**
     * Append text to output as a line.
     * 
     * @param text
     *            new append text.
     */
    public abstract void writeLine(String text);

}
