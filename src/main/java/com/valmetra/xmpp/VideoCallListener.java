package com.valmetra.xmpp;

import com.valmetra.model.User;

/**
 * Answers to a sent video call request: accepted or rejected, with the packet's content.
 */
public interface VideoCallListener {

    void onVideoAccepted(User contact, String content);
    void onVideoRejected(User contact, String content);
}
