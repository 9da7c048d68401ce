package com.raldefen.realfire.internal.schemadescribe.model;

import java.util.ArrayList;
import java.util.List;

/** The sheets of a describe export, in the order they are written. */
public class ExportData {
	public List<ExportSheet> sheets = new ArrayList<>();
}
