// Stand-in for the data exporter library's Column, written from its callers.
package com.brsanthu.dataexporter.model;

public abstract class Column {
	private final String name;
	private final int width;

	protected Column(String name, int width) {
		this.name = name;
		this.width = width;
	}

	public String getName() {
		return name;
	}

	public int getWidth() {
		return width;
	}
}
