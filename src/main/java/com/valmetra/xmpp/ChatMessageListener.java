package com.valmetra.xmpp;

import com.valmetra.model.User;

/**
 * Callbacks of an open room chat: a text or an image from the partner, and the partner leaving.
 */
public interface ChatMessageListener {

    void onChatText(User contact, String text);
    void onChatImage(User contact, String imageUrl);
    void onPartnerLeft(User contact);
}
