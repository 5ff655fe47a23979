package com.valmetra.xmpp;

import com.valmetra.model.User;

/**
 * Callbacks for text, group and system events received from a contact.
 */
public interface ChatEventListener {

    void onTextReceived(User contact, String text);
    void onGroupReceived(User contact, String info);
    void onSystemReceived(User contact, String info);
}
