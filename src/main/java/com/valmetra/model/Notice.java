/*
 * Serializable record of a notice: numeric type, status, title and content.
 */
package com.valmetra.model;

import java.io.Serializable;

public class Notice implements Serializable {

	public int type;
	public String content;
	public String title;
	public int status;

}
