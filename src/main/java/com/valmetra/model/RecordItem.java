/*
 * Serializable record of a named item with a numeric type, an owner id and a size.
 */
package com.valmetra.model;

import java.io.Serializable;

public class RecordItem implements Serializable {

	public String name;
	public int type;
	public int ownerId;
	public int size;

}
