// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raldefen.common.core.utils.PropertiesBase;

/** The input or output of a step: a data source url plus its options as properties. */
public class StepSource extends PropertiesBase<StepSource> {

	private String url;

	public String getUrl() {
		return url;
	}

	public StepSource setUrl(String url) {
		this.url = url;
		return this;
	}

	/** The parsed url, or null when none is set. */
	@JsonIgnore
	public Url getUrlObj() {
		return url == null ? null : new Url(url);
	}

	@JsonIgnore
	public DataSourceType getType() {
		return url == null ? null : DataSourceType.of(getUrlObj().getType());
	}

	/** The connection or account name (the path for files). */
	@JsonIgnore
	public String getName() {
		return url == null ? null : getUrlObj().getName();
	}

	@JsonIgnore
	public boolean isSfdc() {
		return getType() == DataSourceType.sfdc;
	}
}
