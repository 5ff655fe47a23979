/*
 * Pairs a user with message text and an extra string; the two-argument constructor sets extra to
 * an empty string.
 */
package com.valmetra.model;

public class UserMessage {

	public User user;
	public String text;
	public String extra;

	public UserMessage(User user, String text) {
		this.user = user;
		this.text = text;
		this.extra = "";
	}

	public UserMessage(User user, String text, String extra) {
		this.user = user;
		this.text = text;
		this.extra = extra;
	}

}
