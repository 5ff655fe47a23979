package com.valmetra.xmpp;

import com.valmetra.model.User;

/**
 * Callbacks for a room chat request from a contact, and the start of the chat it led to.
 */
public interface ChatRequestListener {

    void onChatRequest(User contact);
    void onChatStarted(User contact);
}
