/*
 * Holds one chat message: its sender, numeric type, direction, text, time string and read status.
 * It is Serializable so it can travel in Intent extras, as the push receiver sends it.
 */
package com.valmetra.model;

import java.io.Serializable;

public class ChatMessage implements Serializable {

	public enum MessageStatus {
		MessageStatus_Read,
		MessageStatus_Unread
	};

	public int id;
	public User user;
	public int type;
	public boolean sent;
	public String content;
	public String time;
	public boolean translated;
	public MessageStatus status;

	public ChatMessage() {
	}

	public ChatMessage(User user, int type, boolean sent, String content,
			String time, MessageStatus status) {
		super();
		this.type = type;
		this.user = user;
		this.sent = sent;
		this.content = content;
		this.time = time;
		this.status = status;
	}

	/**
	 * Builds a type 11 message that carries only a time; every other field keeps its Java default.
	 */
	public ChatMessage(String time) {
		this.type = 11;
		this.time = time;
	}

}
