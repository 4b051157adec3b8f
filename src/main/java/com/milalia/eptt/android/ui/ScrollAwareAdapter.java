/*
 * One callback tells the adapter which edge was reached and which rows to load.
 */
package com.milalia.eptt.android.ui;

/**
 * A list adapter that loads its window of rows when the list scrolls to an edge.
 */
public interface ScrollAwareAdapter {
    void onEdgeReached(boolean end, int first, int count);
}
