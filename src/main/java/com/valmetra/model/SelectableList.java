package com.valmetra.model;

import com.f.expandable.model.a_2;

import java.util.List;

/**
 * Wraps a named announcement list, adding a selection flag that starts false.
 */
public class SelectableList extends a_2<Announcement> {

	public boolean selected = false;
	
	public SelectableList(String Name, List<Announcement> items) {
		super(Name, items);
	}

}
