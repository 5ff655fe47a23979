/*
 * Callback for a click on a whole user list item.
 */
package com.valmetra.listener;

import com.valmetra.model.User;

public interface ItemClickListener{
    void onItemClick(User item);
}
