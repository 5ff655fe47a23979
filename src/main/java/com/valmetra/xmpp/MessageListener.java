package com.valmetra.xmpp;

import com.valmetra.model.User;

/**
 * Incoming message callbacks, split into chat, offline and system messages.
 */
public interface MessageListener {

    void onChatMessage(User fromUser, String messageBody);
    void onOfflineMessage(User fromUser, String messageBody);
    void onSystemMessage(User fromUser, String messageBody);
}
