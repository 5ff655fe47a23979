package com.f.expandable.model;

/**
 * One row of the flattened list: type 1 is a child row, 2 a group row; childIndex is -1 for a
 * group row.
 */
public class FlatItem {

    public int type;
    public int groupIndex;
    public int childIndex;
    public int flatListPos;

    public static FlatItem of(int type, int groupIndex, int childIndex, int flatListPos) {
        FlatItem item = new FlatItem();
        item.type = type;
        item.groupIndex = groupIndex;
        item.childIndex = childIndex;
        item.flatListPos = flatListPos;
        return item;
    }
}
