package com.valmetra.model;

import java.io.Serializable;

/**
 * Pairs a message with a serial number; both Message2 and its User are Serializable.
 */
public class MessageEnvelope implements Serializable {

	public Message2 message;
	public int serial;

}
