/*
 * Callbacks naming the group that was just expanded or collapsed.
 */
package com.f.expandable.listener;

import com.f.expandable.model.ExpandableGroup;

public interface ExpandableItemListener {
    void onGroupExpanded(ExpandableGroup group);
    void onGroupCollapsed(ExpandableGroup group);
}
