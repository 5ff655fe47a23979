package com.valmetra.model;

import java.io.Serializable;

/**
 * Pairs a message with a serial number; both ChatMessage and its User are Serializable.
 */
public class MessageEnvelope implements Serializable {

	public ChatMessage message;
	public int serial;

}
