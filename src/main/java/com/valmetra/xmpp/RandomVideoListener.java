package com.valmetra.xmpp;

import com.valmetra.model.User;

/**
 * Callbacks for a random video room: a room request, the ready reply, and a busy or cancel.
 */
public interface RandomVideoListener {

    void onRoomRequest(User contact, String roomId);
    void onRoomReady(User contact, String roomId);
    void onRoomCancel(User contact, String info);
}
