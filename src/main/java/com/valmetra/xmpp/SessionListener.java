package com.valmetra.xmpp;

import com.valmetra.model.User;

/**
 * Callbacks when a chat session, keyed by uuid, opens or closes.
 */
public interface SessionListener {

    void onSessionOpened(User contact, String uuid);
    void onSessionClosed(User contact, String uuid);
    void onMessageUpdated(User contact);
}
