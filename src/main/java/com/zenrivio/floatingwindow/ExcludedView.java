/*
 * Marks assistant views that the popup window skips when handling its children.
 */
package com.zenrivio.floatingwindow;

public interface ExcludedView {

}
