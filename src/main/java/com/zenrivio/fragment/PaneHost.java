package com.zenrivio.fragment;

/**
 * An activity that shows fragments as panes and can close the current one.
 */
public interface PaneHost {
    void closePane();
}
