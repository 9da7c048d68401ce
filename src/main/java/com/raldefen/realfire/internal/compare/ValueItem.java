/*
 * Identifies one comparison row by its key, side and an optional connection, which only
 * top-to-bottom rows carry. The label shows the key, or "<blank>" for a blank key, and appends the
 * side and connection name when a connection is set. Sorting compares these labels.
 */
package com.raldefen.realfire.internal.compare;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

public class ValueItem implements UILabelProvider, Comparable {

	private ExportScope side = ExportScope.source;
	private String key;
	private SalesforceConnection connection;

	public ValueItem(SalesforceConnection conn, String key, ExportScope side) {
		this.connection = conn;
		this.key = key;
		setSide(side);
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public String getKey() {
		return key;
	}

	public int compareItems(ValueItem o) {
		return TypeUtils.compare(getUILabel(), o.getUILabel());
	}

	public ValueItem setSide(ExportScope side) {
		this.side = side;
		return this;
	}

	@Override
	public String getUILabel() {
		// For example, key "Acme" on a target connection named Prod gives "Acme (Target: Prod)".
		return connection == null ? Dtils.firstNotBlank(key, "<blank>") : Dtils.firstNotBlank(key, "<blank>") + " ("
				+ (side.isSource() ? "Source: " : "Target: ") + connection.getName() + ")";
	}

	public boolean isSource() {
		return side.isSource();
	}

	@Override
	public int compareTo(Object o) {
		return compareItems((ValueItem) o);
	}

}
