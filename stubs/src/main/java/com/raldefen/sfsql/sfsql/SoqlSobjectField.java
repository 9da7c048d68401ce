// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.sfsql;

/**
 * A field or relationship path such as Name or Account.Owner.Name.
 */
public class SoqlSobjectField extends SoqlSelectField {
	String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	void print(StringBuilder sb) {
		sb.append(name);
	}
}
