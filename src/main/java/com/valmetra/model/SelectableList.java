/*
 * An expandable group of Announcement items, named by the constructor's first argument, whose
 * selected flag starts false.
 */
package com.valmetra.model;

import com.f.expandable.model.ExpandableGroup;

import java.util.List;

public class SelectableList extends ExpandableGroup<Announcement> {

	public boolean selected = false;
	
	public SelectableList(String Name, List<Announcement> items) {
		super(Name, items);
	}

}
