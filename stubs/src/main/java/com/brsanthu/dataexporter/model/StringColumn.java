// Stand-in for the data exporter library's StringColumn, written from its callers.
package com.brsanthu.dataexporter.model;

public class StringColumn extends Column {

	public StringColumn(String name, int width) {
		super(name, width);
	}
}
