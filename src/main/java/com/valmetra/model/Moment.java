package com.valmetra.model;

import java.io.Serializable;

/**
 * A moment as the server lists it. Serializable so it travels in Intent extras ("moment_info").
 */
public class Moment implements Serializable {

	public int id;
	public User user;
	public int category;
	public String title;
	public String description;
	public String[] imageUrls;
	public int visitCount;
	public int commentCount;
	public int likeCount;
	public int reportCount;
	public int status;
	public String createDate;
	public boolean liked;

}
