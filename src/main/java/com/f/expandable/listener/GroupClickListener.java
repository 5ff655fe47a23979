package com.f.expandable.listener;

/**
 * Returns whether the group at the flat position was expanded before the click toggled it.
 */
public interface GroupClickListener {
    boolean onGroupClick(int flatPos);
}
