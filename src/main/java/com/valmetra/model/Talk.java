package com.valmetra.model;

import java.io.Serializable;

/**
 * A talk as the server lists it; the images array stays null until assigned.
 */
public class Talk implements Serializable {

	public int id;
	public String description;
	public String title;
	public String[] images;
	public String createDate;
	public User user;

}
