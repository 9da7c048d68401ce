package com.raldefen.realfire.internal.view.soqlresult;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Display settings of a result grid: the parent fields shown beside each child record, and
 * whether the toolbar offers the Dataset and "In" menus.
 */
public class SoqlQueryConfig {
	protected List<String> parentFieldNames = new ArrayList<>();
	@Getter @Setter
	private boolean datasetMenuEnabled;
	@Getter @Setter
	private boolean executeInEnabled = true;

	public List<String> getParentFieldNames() {
		return parentFieldNames;
	}
}
