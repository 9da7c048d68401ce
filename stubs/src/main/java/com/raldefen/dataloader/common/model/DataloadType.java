// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

import static com.raldefen.dataloader.common.model.DataSourceType.file;
import static com.raldefen.dataloader.common.model.DataSourceType.gsheet;
import static com.raldefen.dataloader.common.model.DataSourceType.sfdc;

import java.util.List;

/** Kind of a data-load step, with the sources it may read from and write to. */
public enum DataloadType {
	export("Export Soql", List.of(sfdc), List.of(file, gsheet)),
	export_objects("Export Objects", List.of(sfdc), List.of(file)),
	export_bulk_results("Export Bulk Results", List.of(sfdc), List.of(file)),
	insert("Insert", List.of(file, gsheet), List.of(sfdc)),
	update("Update", List.of(file, gsheet), List.of(sfdc)),
	upsert("Upsert", List.of(file, gsheet), List.of(sfdc)),
	delete("Delete", List.of(file, gsheet), List.of(sfdc)),
	delete_hard("Delete Hard", List.of(file, gsheet), List.of(sfdc)),
	undelete("Undelete", List.of(file, gsheet), List.of(sfdc)),
	purge("Purge", List.of(file, gsheet), List.of(sfdc)),
	sql_update("DML Update", List.of(sfdc), List.of()),
	sql_delete("DML Delete", List.of(sfdc), List.of()),
	sql_delete_hard("DML Delete Hard", List.of(sfdc), List.of()),
	sql_undelete("DML Undelete", List.of(sfdc), List.of()),
	sql_purge("DML Purge", List.of(sfdc), List.of()),
	data_copy("Data Copy", List.of(sfdc), List.of(sfdc)),
	data_mask("Data Mask", List.of(sfdc), List.of()),
	abort_bulk_jobsv1("Abort Bulk Jobs (v1)", List.of(sfdc), List.of()),
	file_split("File Split", List.of(file), List.of(file));

	private final String label;
	private final List<DataSourceType> inputs;
	private final List<DataSourceType> outputs;

	DataloadType(String label, List<DataSourceType> inputs, List<DataSourceType> outputs) {
		this.label = label;
		this.inputs = inputs;
		this.outputs = outputs;
	}

	public String getLabel() {
		return label;
	}

	public List<DataSourceType> getValidInputSources() {
		return inputs;
	}

	public List<DataSourceType> getValidOutputSources() {
		return outputs;
	}

	public boolean isOutputApplicable() {
		return !outputs.isEmpty();
	}

	public boolean isExportType() {
		return this == export || this == export_objects || this == export_bulk_results;
	}

	public boolean isExportObjects() {
		return this == export_objects;
	}

	public boolean isExportBulkResults() {
		return this == export_bulk_results;
	}

	/** Steps that change Salesforce records, DML statements included. */
	public boolean isImportType() {
		return (ordinal() >= insert.ordinal() && ordinal() <= purge.ordinal()) || isDml();
	}

	public boolean isInsert() {
		return this == insert;
	}

	public boolean isUpdate() {
		return this == update;
	}

	public boolean isUpsert() {
		return this == upsert;
	}

	public boolean isDelete() {
		return this == delete || this == delete_hard;
	}

	public boolean isUndelete() {
		return this == undelete;
	}

	public boolean isPurge() {
		return this == purge;
	}

	public boolean isDml() {
		return name().startsWith("sql_");
	}

	public boolean isDmlUpdate() {
		return this == sql_update;
	}

	public boolean isDmlDeleteType() {
		return this == sql_delete || this == sql_delete_hard;
	}

	public boolean isDmlPurge() {
		return this == sql_purge;
	}

	public boolean isDmlUndelete() {
		return this == sql_undelete;
	}

	public boolean isDataCopy() {
		return this == data_copy;
	}

	public boolean isDataMask() {
		return this == data_mask;
	}

	/** Query steps whose placeholders may be filled from an input values file. */
	public boolean isSupportsExportByValues() {
		return this == export || isDml();
	}
}
