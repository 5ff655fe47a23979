/*
 * Callbacks giving the flat start position and row count of children that were shown or hidden.
 */
package com.f.expandable.listener;

public interface ExpandStateListener {
    void onItemRangeInserted(int start, int count);
    void onItemRangeRemoved(int start, int count);
}
