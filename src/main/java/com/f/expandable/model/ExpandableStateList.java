/*
 * Holds the groups and one expanded flag per group, all starting collapsed, and converts between
 * flat list positions and group or child slots. Each group takes one row, plus one row per child
 * while it is expanded.
 */
package com.f.expandable.model;

import java.util.List;

public class ExpandableStateList {

    public List<? extends ExpandableGroup> groups;
    public boolean[] expandedFlags;

    public ExpandableStateList(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expandedFlags = new boolean[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            expandedFlags[i] = false;
        }
    }

    private int itemCountOf(int groupIndex) {
        return expandedFlags[groupIndex] ? groups.get(groupIndex).getChildCount() + 1 : 1;
    }

    public int getTotalCount() {
        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            count += itemCountOf(i);
        }
        return count;
    }

    public int getFlatPositionOf(FlatItem flatItem) {
        int groupIndex = flatItem.groupIndex;
        int flatPosition = 0;
        for (int i = 0; i < groupIndex; i++) {
            flatPosition += itemCountOf(i);
        }
        return flatPosition;
    }

    /**
     * Example: with child counts 3 and 2 and only group 0 expanded, row 0 is group 0, rows 1 to 3
     * are its children 0 to 2, and row 4 is group 1. Position 5 runs past every group and throws.
     */
    public FlatItem getFlatItem(int pos) {
        int rem = pos;
        for (int i = 0; i < groups.size(); i++) {
            int count = itemCountOf(i);
            if (rem == 0) {
                return FlatItem.of(2, i, -1, pos);
            } else if (rem < count) {
                return FlatItem.of(1, i, rem - 1, pos);
            }
            rem -= count;
        }
        throw new RuntimeException("Unknown state");
    }

    public ExpandableGroup getGroupOf(FlatItem item) {
        return groups.get(item.groupIndex);
    }
}
