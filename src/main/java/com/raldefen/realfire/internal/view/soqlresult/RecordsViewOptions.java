package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.realfire.internal.common.MenuBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * How a SoqlResultView is built: its toolbar, editing, layout and the callbacks it reports to.
 */
@Accessors(chain = true)
@Getter
@Setter
public class RecordsViewOptions extends SoqlQueryConfig {
	private boolean showActionBar = true;
	private boolean readOnly;
	private boolean newRecordsOnly;
	private String objectName;
	/**
	 * Passed to the toolbar's Dataset menu filler.
	 */
	private String actions;
	private Consumer<MenuBuilder> menuConfigurer;
	private Consumer<Integer> totalSizeListener;
	/**
	 * Null keeps the saved view mode preference.
	 */
	private Boolean formMode;

	public Boolean isFormMode() {
		return formMode;
	}

	/**
	 * The parent fields shown beside each child record. Null means none.
	 */
	public RecordsViewOptions setParentFieldNames(List<String> fieldNames) {
		this.parentFieldNames = fieldNames == null ? new ArrayList<>() : fieldNames;
		return this;
	}
}
