package com.raldefen.realfire.internal.view.grid;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * How a SoqlResultsView is built.
 */
@Accessors(chain = true)
@Getter
@Setter
public class ViewOptions {
	private boolean showActions;
	/**
	 * A reduced actions bar: no search, filter, view toggle or editing items.
	 */
	private boolean simpleGrid;
	private boolean hideChildRecords;
	private String title;
	/**
	 * Field names whose columns the grid hides; in form mode a record's label shows its parent
	 * record's values of them.
	 */
	private List<String> hiddenColumns;
	/**
	 * Null keeps the saved view mode preference.
	 */
	private Boolean formMode;
}
