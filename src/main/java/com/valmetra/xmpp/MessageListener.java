package com.valmetra.xmpp;

import com.valmetra.model.User;

/**
 * Incoming message callbacks, split into text, image and emoticon messages.
 */
public interface MessageListener {

    void onTextMessage(User fromUser, String messageBody);
    void onImageMessage(User fromUser, String messageBody);
    void onEmoticonMessage(User fromUser, String messageBody);
}
