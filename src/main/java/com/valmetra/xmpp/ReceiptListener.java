package com.valmetra.xmpp;

import com.valmetra.model.User;

/**
 * Callbacks for receipts received from or sent to a contact, by id.
 */
public interface ReceiptListener {

    void onReceiptReceived(User contact, String id);
    void onReceiptSent(User contact, String id);
}
