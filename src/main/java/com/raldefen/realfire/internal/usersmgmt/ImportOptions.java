package com.raldefen.realfire.internal.usersmgmt;

import lombok.Getter;
import lombok.Setter;

/**
 * How users are imported from a file: insert or update, records per call, and a suffix added to
 * every Username (e.g. ".uat" for a sandbox).
 */
@Getter
@Setter
public class ImportOptions {
	private String operation = "insert";
	private int batchSize = 200;
	private String usernameSuffix;
}
