package com.valmetra.xmpp;

import com.valmetra.model.User;

/**
 * Callbacks for a contact's presence changes and removal from contacts.
 */
public interface PresenceListener {

    void onPresenceChanged(User contact);
    void onPresenceChangedWithFlag(User contact, boolean flagChanged);
    void onContactRemoved(User contact);
}
