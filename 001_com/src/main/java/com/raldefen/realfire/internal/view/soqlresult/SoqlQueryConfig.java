package com.raldefen.realfire.internal.view.soqlresult;

import java.util.ArrayList;
import java.util.List;

/**
 * Display settings of a result grid: the parent fields shown beside each child record.
 */
public class SoqlQueryConfig {
	protected List<String> parentFieldNames = new ArrayList<>();

	public List<String> getParentFieldNames() {
		return parentFieldNames;
	}
}
