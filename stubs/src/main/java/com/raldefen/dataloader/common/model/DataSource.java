// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.utils.PropertiesBase;

/** A named source handed to the dataloader process, with its login details as properties. */
public class DataSource extends PropertiesBase<DataSource> {

	private DataSourceType type;
	private String name;
	private StepSourceMode mode;

	public DataSourceType getType() {
		return type;
	}

	public void setType(DataSourceType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public StepSourceMode getMode() {
		return mode;
	}

	public void setMode(StepSourceMode mode) {
		this.mode = mode;
	}
}
