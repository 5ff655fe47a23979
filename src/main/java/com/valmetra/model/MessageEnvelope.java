package com.valmetra.model;

import java.io.Serializable;

/**
 * Pairs a user's latest message with their unread count; both ChatMessage and its User are
 * Serializable.
 */
public class MessageEnvelope implements Serializable {

	public ChatMessage message;
	public int unreadCount;

}
