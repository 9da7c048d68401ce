// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

/** A variable that a path may refer to as ${name}. */
public class RunVar {

	private String name;

	public String getName() {
		return name;
	}
}
