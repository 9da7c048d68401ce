/*
 * Represents one row of the comparison as a label plus the connection and side it came from. It
 * builds its display label from these and orders rows by that label.
 */
package com.raldefen.realfire.internal.comparedata;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

/**
 * Comparable is raw, so compareTo casts, and comparing with any other type throws
 * ClassCastException.
 */
public class CompareRecord  implements UILabelProvider, Comparable {

	/**
	 * The constructor always overwrites this default with the given origin.
	 */
	private RecordSide side = RecordSide.source;
	private SalesforceConnection connection;
	private String label;

	public CompareRecord(SalesforceConnection conn, String label, RecordSide origin) {
		this.connection = conn;
		this.label = label;
		setSide(origin);
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public String getLabel() {
		return label;
	}

	public int compareWith(CompareRecord record) {
		return TypeUtils.compare(getUILabel(), record.getUILabel());
	}

	@Override
	public String getUILabel() {
		if (connection == null) {
			// Without a connection only the label is shown, with "<blank>" used for a blank label.
			return Dtils.firstNotBlank(label, "<blank>");
		}

		// Label "Acme" from connection "prod" gives "Acme (Target: prod)"; any side other than
		// source, including both, is shown as Target.
		return Dtils.firstNotBlank(label, "<blank>") + " (" + (side.isSource() ? "Source: " : "Target: ")
				+ connection.getName() + ")";  
	}

	public CompareRecord setSide(RecordSide side) {
		this.side = side;
		return this;
	}

	public boolean isSourceSide() {
		return side.isSource();
	}

	@Override
	public int compareTo(Object o) {
		return compareWith((CompareRecord) o);
	}
}
