/*
 * Base holder for group rows. The whole row view is clickable, and a click is passed with the
 * current adapter position to the GroupClickListener. Its answer, whether the group was expanded
 * before, picks the onExpand or onCollapse hook that subclasses may override.
 */
package com.f.expandable.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.f.expandable.listener.GroupClickListener;

public abstract class ParentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private GroupClickListener clickListener;

    public ParentViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    public void setClickListener(GroupClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        if (clickListener == null)
            return;

        if (!clickListener.onGroupClick(getAdapterPosition())) {
            onExpand();
        } else {
            onCollapse();
        }
    }

    public void onExpand() {
    }

    public void onCollapse() {
    }
}
