/*
 * Serializable pairing of a user with an integer score.
 */
package com.valmetra.model;

import java.io.Serializable;

public class UserScore implements Serializable {

	public User user;
	public int score;

}
