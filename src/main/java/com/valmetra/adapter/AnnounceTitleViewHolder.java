/*
 * Binds a group title row: the title text and a disclosure icon chosen by the group's selected
 * flag.
 */
package com.valmetra.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.f.expandable.holder.ParentViewHolder;
import com.f.expandable.model.ExpandableGroup;
import com.valmetra.R;
import com.valmetra.model.SelectableList;

public class AnnounceTitleViewHolder extends ParentViewHolder {

    private TextView titleText;
    private ImageView disclosureIcon;

    public AnnounceTitleViewHolder(View itemView) {
        super(itemView);

        titleText = (TextView)itemView.findViewById(R.id.txt_title);
        disclosureIcon = (ImageView)itemView.findViewById(R.id.iv_disclosure_icon);
    }

    public void bindTitle(ExpandableGroup group) {
        titleText.setText(group.getTitle());
        // The cast requires every group to be a SelectableList. The icon follows its selected
        // field, which this holder reads but does not change on expand or collapse.
        SelectableList list = (SelectableList)group;
        disclosureIcon.setImageResource(list.selected ? R.drawable.ic_notice_collapse : R.drawable.ic_notice_expand);
    }
}
