/*
 * Serializable record linking a user to a named entry with text, a count and a total.
 */
package com.valmetra.model;

import java.io.Serializable;

public class Transaction implements Serializable {

	public int id;
	public String name;
	public User user;
	public String text;
	public int count;
	public int total;

}
