package com.valmetra.model;

import java.io.Serializable;

/**
 * Serializable; reported and reporter are separate User references, both null until set.
 */
public class Report implements Serializable {

	public int id;
	public User reported;
	public User reporter;
	public String reason;
	public String content;
	public boolean handled;
	public int status;

	// The video room that the video and random-chat calls return.
	public int roomId;
	public String roomBase;
	public String roomName;
	public int chatMaxTime;
	public boolean isAi;
	public User createUser;
	public User joinUser;

}
