/*
 * Pairs an integer index with a text label; the defaults are 0 and empty.
 */
package com.valmetra.model;

public class Setting {

	public int index = 0;
	public String label = "";

}
