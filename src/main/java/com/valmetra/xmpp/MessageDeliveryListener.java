/*
 * Callback for a delivery receipt that names the contact and the message ID.
 */
package com.valmetra.xmpp;

import com.valmetra.model.User;

public interface MessageDeliveryListener {

    void onMessageDelivered(User fromUser, String messageId);
}
