package com.raldefen.realfire.internal.connection.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One entry of REST /limits with the name of the connection it was read from.
 */
@Accessors(chain = true)
@Getter
@Setter
public class OrgLimitEntry {

	private String connection;
	private String name;
	private int max;
	private int remaining;
	private int used;
	private double usedPercentage;
}
