package com.raldefen.realfire.internal.testdatagenerator.model;

import com.raldefen.realfire.internal.ui.Utils;

/**
 * A saved test data profile, stored in its own file named by its id.
 */
public class TestDataProfile {
	private String id = Utils.newUuid();

	public String getId() {
		return id;
	}
}
