package com.valmetra.xmpp;

import com.valmetra.model.User;

/**
 * Answers to a sent room chat request: refused, accepted (with the request's flag) or busy.
 */
public interface ChatResponseListener {

    void onChatRefused(User contact);
    void onChatAccepted(User contact, boolean flag);
    void onChatBusy(User contact);
}
