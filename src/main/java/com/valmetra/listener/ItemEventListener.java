/*
 * Callback for the avatar, note and video actions on a user list row.
 */
package com.valmetra.listener;

import com.valmetra.model.User;

public interface ItemEventListener {
    void onAvatarClick(User item);
    void onNoteClick(User item);
    void onVideoClick(User item);
}
