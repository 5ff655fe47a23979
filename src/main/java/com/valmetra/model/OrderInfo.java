/*
 * Plain holder for an order option: title, description, unit, code and a min-max value range.
 */
package com.valmetra.model;

public class OrderInfo {

	public String title;
	public String description;
	public String unit;
	public int code;
	public int minValue;
	public int maxValue;
	
}
