package com.valmetra.xmpp;

import com.valmetra.model.User;

public interface GiftListener {

    /**
     * Reports a gift received from a contact: the count of gifts and the cash they are worth.
     */
    void onGiftReceived(User contact, int count, int cash);
}
