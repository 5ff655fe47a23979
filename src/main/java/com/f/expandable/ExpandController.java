/*
 * Flips a group between expanded and collapsed in the shared ExpandableStateList and tells the
 * listener which flat rows appeared or vanished. toggleGroup finds the clicked row's group, and
 * the collapse or expand helper updates that group's flag before reporting the range. The listener
 * therefore already sees the new state when it runs.
 */
package com.f.expandable;

import com.f.expandable.listener.ExpandStateListener;
import com.f.expandable.model.ExpandableStateList;
import com.f.expandable.model.FlatItem;

public class ExpandController {

    private ExpandableStateList state;
    private ExpandStateListener listener;

    public ExpandController(ExpandableStateList state, ExpandStateListener listener) {
        this.state = state;
        this.listener = listener;
    }

    private void collapseGroup(FlatItem item) {
        state.expandedFlags[item.groupIndex] = false;
        if (listener != null) {
            // The group's own row stays in place; its children start one row past it and there are
            // getChildCount() of them.
            listener.onItemRangeRemoved(state.getFlatPositionOf(item) + 1,
                state.groups.get(item.groupIndex).getChildCount());
        }
    }

    private void expandGroup(FlatItem item) {
        state.expandedFlags[item.groupIndex] = true;
        if (listener != null) {
            listener.onItemRangeInserted(state.getFlatPositionOf(item) + 1,
                state.groups.get(item.groupIndex).getChildCount());
        }
    }

    // Returns whether the group was expanded before it was toggled.
    public boolean toggleGroup(int flatPosition) {
        FlatItem flatItem = state.getFlatItem(flatPosition);
        boolean expanded = state.expandedFlags[flatItem.groupIndex];
        if (expanded) {
            collapseGroup(flatItem);
            return true;
        } else {
            expandGroup(flatItem);
            return false;
        }
    }
}
