// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

/** How a mapped value is looked up: from a file, a parent object or a SOQL query. */
public class LookupConfig {

	private LookupType type = LookupType.none;
	private String file;
	private String file_lookup_field;
	private String parent_object;
	private String parent_lookup_field;
	private String parent_lookup_soql_suffix;
	private String soql;
	private String soql_lookup_field;
	private String soql_value_field;
	private LookupMatchMode none_match_mode;
	private LookupMatchMode more_match_mode;

	public LookupType getType() {
		return type;
	}

	public void setType(LookupType type) {
		this.type = type;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getFile_lookup_field() {
		return file_lookup_field;
	}

	public void setFile_lookup_field(String file_lookup_field) {
		this.file_lookup_field = file_lookup_field;
	}

	public String getParent_object() {
		return parent_object;
	}

	public void setParent_object(String parent_object) {
		this.parent_object = parent_object;
	}

	public String getParent_lookup_field() {
		return parent_lookup_field;
	}

	public void setParent_lookup_field(String parent_lookup_field) {
		this.parent_lookup_field = parent_lookup_field;
	}

	public String getParent_lookup_soql_suffix() {
		return parent_lookup_soql_suffix;
	}

	public void setParent_lookup_soql_suffix(String parent_lookup_soql_suffix) {
		this.parent_lookup_soql_suffix = parent_lookup_soql_suffix;
	}

	public String getSoql() {
		return soql;
	}

	public void setSoql(String soql) {
		this.soql = soql;
	}

	public String getSoql_lookup_field() {
		return soql_lookup_field;
	}

	public void setSoql_lookup_field(String soql_lookup_field) {
		this.soql_lookup_field = soql_lookup_field;
	}

	public String getSoql_value_field() {
		return soql_value_field;
	}

	public void setSoql_value_field(String soql_value_field) {
		this.soql_value_field = soql_value_field;
	}

	public LookupMatchMode getNone_match_mode() {
		return none_match_mode;
	}

	public void setNone_match_mode(LookupMatchMode none_match_mode) {
		this.none_match_mode = none_match_mode;
	}

	public LookupMatchMode getMore_match_mode() {
		return more_match_mode;
	}

	public void setMore_match_mode(LookupMatchMode more_match_mode) {
		this.more_match_mode = more_match_mode;
	}
}
