package com.jallazo.android.invoice.Containers;

/**
 * Implemented by screens that want a say when back is pressed. MainActivity asks the top screen
 * of the current tab first: true lets the tab go back one screen, false keeps it where it is.
 */
public interface OnBackPressedListener {
    /**
     * BaseContainerFragment calls this on the tab's top screen only, before any pop.
     */
    boolean onBackPressed();
}
