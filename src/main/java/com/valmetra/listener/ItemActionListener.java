/*
 * Callback for the note and video actions on a user list row.
 */
package com.valmetra.listener;

import com.valmetra.model.User;

public interface ItemActionListener {
    void onNoteClick(User item);
    void onVideoClick(User item);
}
