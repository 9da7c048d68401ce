package com.raldefen.realfire.internal.schemareport.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * What the schema report workbook holds: which fields, which columns (empty for all), and whether
 * fields and picklist values go in one sheet or one per object.
 */
@Getter
@Setter
public class SchemaReportExcelOptions {

	private boolean singleFieldsSheet;
	private boolean includePicklistValues;
	private boolean singlePicklistValuesSheet;
	private boolean refreshDetails;
	private List<String> fieldColumns = new ArrayList<>();
	private List<String> objectColumns = new ArrayList<>();
	private boolean includeCustomFields;
	private boolean includeNonLocalOrgFields;
	private boolean includeStandardFields;
	private boolean includeSystemFields;
}
