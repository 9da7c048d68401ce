/*
 * Holds one query result view: either query text or a single record's type and id, plus the
 * connection and options such as batch size, deleted-record inclusion, pass-through and tooling
 * API, on top of the records and paging kept by SfdcRecordSet. setNewInput resets paging and
 * records for a new query or a single-record lookup, while the copy constructor carries the
 * options into a fresh state. It also sorts loaded records by column and picks out new, updated or
 * deleted records.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class SoqlQueryState extends SfdcRecordSet {
	/**
	 * Static and mutable: each instance copies it into batchSize when created, so a change affects
	 * only states created afterwards.
	 */
	public static int default_batchsize = 2000;
	
	private String soql;
	private String processedSoql;
	
	private String listViewId;
	
	/**
	 * Object type and record id used in single-record mode, when soql is null.
	 */
	private String type;
	private String id;

	private SalesforceConnection connection;
	
	private boolean countQuery;	
	private int batchSize = default_batchsize;
	private boolean includeDeleted;
	
	private boolean queryPassThrough;
	private boolean toolingApi;
	
	public SoqlQueryState() {
	}

	public SoqlQueryState(SalesforceConnection c, String soql) {
		this.connection = c;
		this.soql = soql;
	}

	/**
	 * A new state for the same query and options, with no records or paging.
	 */
	public SoqlQueryState(SoqlQueryState other) {
		// processedSoql and countQuery are not copied and start at their defaults.
		this(other.connection, other.soql);
		this.type = other.type;
		this.id = other.id;
		this.listViewId = other.listViewId;
		this.batchSize = other.batchSize;
		this.includeDeleted = other.includeDeleted;
		this.queryPassThrough = other.queryPassThrough;
		this.toolingApi = other.toolingApi;
		setRawOutput(other.isRawOutput());
	}

	public String getSoql() {
		return soql;
	}

	public SoqlQueryState setSoql(String soql) {
		this.soql = soql;
		return this;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public SoqlQueryState setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}
	
	/**
	 * Starts a new query: clears type and id, resets totalSize to -1 and empties the inherited
	 * records, while batchSize and includeDeleted keep their earlier values.
	 */
	public void setNewInput(SalesforceConnection c, String soql) {
		this.connection = c;
		this.soql = soql;
		this.type = null;
		this.id = null;
		
		totalSize = -1;
		done = false;
		nextPageUrl = null;
		countQuery = false;
		super.clear();
	}
	
	/**
	 * soql is set to null, which is what isSingleRecordMode checks. This overload also sets
	 * batchSize to -1 and clears includeDeleted, and the query overload does not restore them, so
	 * a later query keeps batchSize at -1 until setBatchSize is called.
	 */
	public void setNewInput(SalesforceConnection c, String type, String id) {
		this.connection = c;
		this.soql = null;
		this.type = type;
		this.id = id;
		
		totalSize = -1;
		batchSize = -1;		
		includeDeleted = false;
		
		done = false;
		nextPageUrl = null;
		countQuery = false;
		super.clear();
	}

	public boolean isCountQuery() {
		return countQuery;
	}

	public SoqlQueryState setCountQuery(boolean countQuery) {
		this.countQuery = countQuery;
		return this;
	}



	public int getBatchSize() {
		return batchSize;
	}

	public SoqlQueryState setBatchSize(int batchSize) {
		this.batchSize = batchSize;
		return this;
	}

	public boolean isIncludeDeleted() {
		return includeDeleted;
	}

	public SoqlQueryState setIncludeDeleted(boolean queryAll) {
		this.includeDeleted = queryAll;
		return this;
	}
	
	/**
	 * True whenever soql is null, including right after the no-argument constructor.
	 */
	public boolean isSingleRecordMode() {
		if (soql == null) {
			return true;
		}
		
		return false;
	}
	
	public String getType() {
		return type;
	}	

	public String getId() {
		return id;
	}

	public SoqlQueryState setType(String type) {
		this.type = type;
		return this;
	}	
	
	
	/**
	 * Sorts the loaded records in place only when the column index is within the field list and
	 * object metadata is present, otherwise returns false; a column with no matching metadata
	 * field shows a warning and returns false.
	 */
	public boolean sort(int colIndex, SortDirectionEnum direction) {
		if (fields.size() > colIndex && sobject != null) {
			SoqlField field = fields.get(colIndex);
			SobjectField metaField = sobject.getField(field.getName());
			if (metaField == null) {
				UiHelper.showWarning("Field " + field + " cannot be sorted!");
				return false;
			} else {
				Dtils.runQuietly(() -> getRecords().sort((o1, o2) -> sortRecords(o1, o2, metaField, direction)));	
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Throws IndexOutOfBoundsException when index is outside the field list.
	 */
	public String getField(int index) { 
		return getFields().get(index).getName();
	}

	/**
	 * Requires the sobject metadata to be set.
	 */
	public SobjectField getSfdcField(String fld) {
		return sobject.getField(fld);
	}

	/**
	 * Each of these three methods returns a new list built from the current records; a record
	 * appears in every list whose flag it has set.
	 */
	public List<SfdcRecord> getNewRecords() {
		return getRecords().stream().filter(rec -> rec.isNew()).collect(Collectors.toList());
	}
	
	public List<SfdcRecord> getUpdatedRecords() {
		return getRecords().stream().filter(rec -> rec.isUpdated()).collect(Collectors.toList());
	}
	
	public List<SfdcRecord> getDeletedRecords() {
		return getRecords().stream().filter(rec -> rec.isDeleted()).collect(Collectors.toList());
	}
	
	public String getListViewId() {
		return listViewId;
	}

	public SoqlQueryState setListViewId(String listViewId) {
		this.listViewId = listViewId;
		return this;
	}

	public String getProcessedSoql() {
		return processedSoql;
	}

	public SoqlQueryState setProcessedSoql(String processedSoql) {
		this.processedSoql = processedSoql;
		return this;
	}

	public boolean isQueryPassThrough() {
		return queryPassThrough;
	}

	public SoqlQueryState setQueryPassThrough(boolean queryPassThrough) {
		this.queryPassThrough = queryPassThrough;
		return this;
	}

	public boolean isToolingApi() {
		return toolingApi;
	}

	public SoqlQueryState setToolingApi(boolean toolingApi) {
		this.toolingApi = toolingApi;
		return this;
	}
	
	/**
	 * Builds a new options object on each call from the current flags; batch size and count mode
	 * are not part of it.
	 */
	public ScriptExecutionOptions getQueryOptions() {
		return new ScriptExecutionOptions()
				.setIncludeDeletedRecords(includeDeleted)
				.setExecuteDirect(queryPassThrough)
				.setUseToolingApi(toolingApi);
	}
	
}
