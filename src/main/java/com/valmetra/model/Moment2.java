package com.valmetra.model;

import java.io.Serializable;

/**
 * Serializable holder; the images array stays null until assigned.
 */
public class Moment2 implements Serializable {

	public int id;
	public String title;
	public String name;
	public String[] images;
	public String url;
	public User user;

}
