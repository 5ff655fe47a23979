/*
 * Shows announcements as expandable groups: each group row is a title with a disclosure icon and
 * each child row is one Announcement. The base adapter decides which rows exist and their type.
 * This class only inflates the two layouts and hands the group or the child item to the matching
 * holder.
 */
package com.valmetra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.f.expandable.ExpandableRecyclerAdapter;
import com.f.expandable.model.ExpandableGroup;
import com.valmetra.R;
import com.valmetra.model.Announcement;

import java.util.List;

public class AnnounceAdapter extends ExpandableRecyclerAdapter<AnnounceTitleViewHolder, AnnounceContentViewHolder> {

    private LayoutInflater inflater;

    public AnnounceAdapter(Context context, List<? extends ExpandableGroup> groups) {
        super(groups);
        inflater = LayoutInflater.from(context);
    }

    public AnnounceTitleViewHolder createTitleViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false leaves adding the row to the RecyclerView itself.
        View view = inflater.inflate(R.layout.list_item_announce_title, parent, false);
        return new AnnounceTitleViewHolder(view);
    }

    @Override
    public void bindChildViewHolder(AnnounceContentViewHolder holder, int flatPosition,
        ExpandableGroup group, int childIndex) {

        // Each child item is cast to Announcement, so groups given to this adapter must hold
        // Announcement items; childIndex is the row's offset inside its group.
        Announcement announce = (Announcement)group.getItems().get(childIndex);
        holder.bind(announce);
    }

    @Override
    public void bindGroupViewHolder(AnnounceTitleViewHolder holder, int flatPosition,
        ExpandableGroup group) {

        holder.bindTitle(group);
    }

    public AnnounceContentViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_announce_content, parent, false);
        return new AnnounceContentViewHolder(view);
    }

    @Override
    public AnnounceContentViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        return createContentViewHolder(parent, viewType);
    }

    @Override
    public AnnounceTitleViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
        return createTitleViewHolder(parent, viewType);
    }
}
