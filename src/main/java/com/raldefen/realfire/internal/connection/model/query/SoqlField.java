package com.raldefen.realfire.internal.connection.model.query;

/**
 * One selected field of a query, e.g. Owner.Name, with its alias if the query gives one.
 */
public class SoqlField {

	private String name;
	private String alias;

	public SoqlField(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public SoqlField setAlias(String alias) {
		this.alias = alias;
		return this;
	}

	/**
	 * The field path as selected, which the sobject describe resolves.
	 */
	public String getSoqlGridColumnName() {
		return name;
	}

	/**
	 * The key the response carries the value under: the alias if there is one.
	 */
	public String getSoqlResponseName() {
		return alias == null || alias.isBlank() ? name : alias;
	}

	@Override
	public String toString() {
		return name;
	}
}
