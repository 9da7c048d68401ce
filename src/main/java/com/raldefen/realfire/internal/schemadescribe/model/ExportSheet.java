package com.raldefen.realfire.internal.schemadescribe.model;

import java.util.List;

/** One sheet of a describe export: its name, its columns and its rows. */
public class ExportSheet {
	public String name;
	public List<DescribeField> fields;
	public List<DescribeResultItem> records;

	public ExportSheet(String name, List<DescribeField> fields, List<DescribeResultItem> records) {
		this.name = name;
		this.fields = fields;
		this.records = records;
	}
}
