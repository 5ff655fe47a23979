/*
 * Turns a list of groups into a flat RecyclerView list of group rows, with child rows added for
 * each expanded group. ExpandableStateList maps each flat position to a group or child and
 * supplies the view type, while subclasses create and bind the two kinds of holder. A tap on a
 * group holder reaches onGroupClick, which hands it to ExpandController. The controller changes
 * the expanded flag and calls back onItemRangeInserted or onItemRangeRemoved, which notify the
 * RecyclerView and the optional ExpandableItemListener.
 */
package com.f.expandable;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.f.expandable.holder.ChildViewHolder;
import com.f.expandable.holder.ParentViewHolder;
import com.f.expandable.listener.ExpandStateListener;
import com.f.expandable.listener.ExpandableItemListener;
import com.f.expandable.listener.GroupClickListener;
import com.f.expandable.model.ExpandableGroup;
import com.f.expandable.model.ExpandableStateList;
import com.f.expandable.model.FlatItem;

import java.util.List;

public abstract class ExpandableRecyclerAdapter<GVH extends ParentViewHolder, CVH extends ChildViewHolder>
    extends RecyclerView.Adapter implements ExpandStateListener, GroupClickListener {

    protected ExpandableStateList expandableList;
    private ExpandController controller;
    private GroupClickListener clickListener;
    private ExpandableItemListener expandListener;

    public ExpandableRecyclerAdapter(List<? extends ExpandableGroup> groups) {
        expandableList = new ExpandableStateList(groups);
        controller = new ExpandController(expandableList, this);
    }

    @Override
    public int getItemCount() {
        return expandableList.getTotalCount();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        FlatItem item = expandableList.getFlatItem(pos);
        ExpandableGroup group = expandableList.getGroupOf(item);
        // View type 1 is a child row and 2 a group row, the same values getFlatItem assigns; any
        // other type binds nothing.
        switch (item.type) {
            case 1:
                bindChildViewHolder((CVH)holder, pos, group, item.childIndex);
                break;
            case 2:
                bindGroupViewHolder((GVH)holder, pos, group);
                break;
        }
    }

    public void setExpandListener(ExpandableItemListener listener) {
        this.expandListener = listener;
    }

    public abstract void bindChildViewHolder(CVH holder, int flatPosition,
        ExpandableGroup group, int childIndex);

    public abstract void bindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    @Override
    public int getItemViewType(int pos) {
        return expandableList.getFlatItem(pos).type;
    }

    @SuppressWarnings("unchecked")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 1:
                holder = createChildViewHolder(parent, viewType);
                break;
            case 2:
                // Only group holders get the adapter as their click listener; this link is what
                // lets a tap reach onGroupClick and toggle expansion.
                holder = createGroupViewHolder(parent, viewType);
                ((GVH)holder).setClickListener(this);
                break;
            default:
                throw new IllegalArgumentException("viewType is not valid");
        }
        return holder;
    }

    public abstract CVH createChildViewHolder(ViewGroup parent, int viewType);

    public abstract GVH createGroupViewHolder(ViewGroup parent, int viewType);

    public List<? extends ExpandableGroup> getGroups() {
        return expandableList.groups;
    }

    @Override
    public void onItemRangeInserted(int start, int count) {
        if (count > 0) {
            notifyItemRangeInserted(start, count);
            if (expandListener != null) {
                // After an expand, start is the first child row, which belongs to the expanded
                // group; the count > 0 guard makes sure that row exists.
                int groupIndex = expandableList.getFlatItem(start).groupIndex;
                expandListener.onGroupExpanded(
                    getGroups().get(groupIndex));
            }
        }
    }

    @Override
    public boolean onGroupClick(int pos) {
        if (clickListener != null) {
            clickListener.onGroupClick(pos);
        }
        // ParentViewHolder reads this result: false makes it call onExpand, true makes it call
        // onCollapse.
        return controller.toggleGroup(pos);
    }

    @Override
    public void onItemRangeRemoved(int start, int count) {
        if (count > 0) {
            notifyItemRangeRemoved(start, count);
            if (expandListener != null) {
                // After a collapse, start is one past the group row, so start - 1 is the group row
                // itself. For example, with group 0 collapsed and group 1 collapsing at flat row
                // 1, start is 2 and getFlatItem(1) gives group 1.
                int groupIndex = expandableList.getFlatItem(start - 1).groupIndex;
                expandListener.onGroupCollapsed(
                    getGroups().get(groupIndex));
            }
        }
    }
}
