package com.valmetra.xmpp;

import com.valmetra.model.User;

/**
 * Callbacks for read and deleted state of messages with a contact.
 */
public interface MessageStatusListener {

    void onMessageRead(User contact);
    void onMessageDeleted(User contact);
}
