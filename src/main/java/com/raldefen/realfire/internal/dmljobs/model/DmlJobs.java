/*
 * Wraps the DML job list in one object; add appends in order and keeps duplicates.
 */
package com.raldefen.realfire.internal.dmljobs.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The stored list of DML jobs.
 */
@Getter
@Setter
public class DmlJobs {
	private List<DmlJob> items = new ArrayList<>();

	public void add(DmlJob job) {
		items.add(job);
	}
}
