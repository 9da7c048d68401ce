/*
 * Holds one saved Async SOQL definition (connection name, query, operation, source and target
 * object, upsert field, field and value mappings) plus the runs started from it. Setters return
 * the entry for chaining. getAsyncSoql turns the definition into an AsyncSoql request, and addRun
 * records the job returned for it. Identity rests on the generated asyncSoqlId alone, which
 * deepClone replaces, while createDedupeHash gives a content key from five fields.
 */
package com.raldefen.realfire.internal.asyncsoql.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AsyncSoqlEntry implements JsonSerializable {

	/**
	 * Generated with an asoql prefix at construction; it drives equals and hashCode and tags every
	 * run added to this entry.
	 */
	private String asyncSoqlId = Utils.appendTimestamp("asoql");

	private String name;

	private String connName;

	private String query;

	/**
	 * New entries default to insert.
	 */
	private String operation = "insert";

	private String sourceObject;

	private String targetObject;

	private String targetExternalIdField;

	/**
	 * These lists start empty, so the count columns and createMap need no null check unless a
	 * setter passes null.
	 */
	private List<AsyncSoqlMappingEntry> fieldMapping = new ArrayList<>();

	private List<AsyncSoqlMappingEntry> valueMapping = new ArrayList<>();

	private List<AsyncSoqlRun> runs = new ArrayList<>();

	public String getQuery() {
		return query;
	}

	public AsyncSoqlEntry setQuery(String query) {
		this.query = query;
		return this;
	}

	public String getOperation() {
		return operation;
	}

	public AsyncSoqlEntry setOperation(String operation) {
		this.operation = operation;
		return this;
	}

	public String getTargetObject() {
		return targetObject;
	}

	public AsyncSoqlEntry setTargetObject(String targetObject) {
		this.targetObject = targetObject;
		return this;
	}

	public String getTargetExternalIdField() {
		return targetExternalIdField;
	}

	public AsyncSoqlEntry setTargetExternalIdField(String targetExternalIdField) {
		this.targetExternalIdField = targetExternalIdField;
		return this;
	}

	/**
	 * Lowercases connName, query, operation, targetObject and targetExternalIdField, using an
	 * empty string through Dtils.firstNotBlank for blank ones, then hashes their concatenation
	 * with Dtils.getMd5Hash; name, sourceObject, mappings and runs do not affect it, so entries
	 * differing only in name or mappings hash alike, and "Prod" versus "prod" makes no difference.
	 */
	public String createDedupeHash() {
		var s = new StringBuilder();
		s.append(Dtils.firstNotBlank(connName, "").toLowerCase());
		s.append(Dtils.firstNotBlank(query, "").toLowerCase());
		s.append(Dtils.firstNotBlank(operation, "").toLowerCase());
		s.append(Dtils.firstNotBlank(targetObject, "").toLowerCase());
		s.append(Dtils.firstNotBlank(targetExternalIdField, "").toLowerCase());
		return Dtils.getMd5Hash(s.toString());
	}

	public String getConnName() {
		return connName;
	}

	public AsyncSoqlEntry setConnName(String connName) {
		this.connName = connName;
		return this;
	}

	public List<AsyncSoqlMappingEntry> getFieldMapping() {
		return fieldMapping;
	}

	public AsyncSoqlEntry setFieldMapping(List<AsyncSoqlMappingEntry> fieldMapping) {
		this.fieldMapping = fieldMapping;
		return this;
	}

	public List<AsyncSoqlMappingEntry> getValueMapping() {
		return valueMapping;
	}

	public AsyncSoqlEntry setValueMapping(List<AsyncSoqlMappingEntry> valueMapping) {
		this.valueMapping = valueMapping;
		return this;
	}

	public String getName() {
		return name;
	}

	public AsyncSoqlEntry setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Uses only asyncSoqlId, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((asyncSoqlId == null) ? 0 : asyncSoqlId.hashCode());
		return result;
	}

	/**
	 * Two entries are equal only when their ids match: an edited copy with the same id equals the
	 * original, while a deepClone with identical content does not.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		var other = (AsyncSoqlEntry) obj;
		if (asyncSoqlId == null) {
			if (other.asyncSoqlId != null)
				return false;
		} else if (!asyncSoqlId.equals(other.asyncSoqlId))
			return false;
		return true;
	}

	/**
	 * The run keeps the job id and status from the response and this entry's id to find it again.
	 */
	public void addRun(AsyncSoql resp) {
		this.runs.add(new AsyncSoqlRun().setJobId(resp.getJobId()).setStatus(resp.getStatus()).setAsyncSoqlId(asyncSoqlId));
	}

	/**
	 * name, connName and sourceObject are not part of the request.
	 */
	public AsyncSoql getAsyncSoql() {
		var asoql = new AsyncSoql();
		asoql.setQuery(this.query);
		asoql.setOperation(this.operation);
		asoql.setTargetExternalIdField(this.targetExternalIdField);
		asoql.setTargetObject(this.targetObject);
		asoql.setTargetFieldMap(createMap(this.fieldMapping));
		asoql.setTargetValueMap(createMap(this.valueMapping));
		return asoql;
	}

	/**
	 * Collectors.toMap throws IllegalStateException on two entries with the same input field and
	 * NullPointerException on a null output field.
	 */
	private Map<String, String> createMap(List<AsyncSoqlMappingEntry> entries) {
		return entries.stream().collect(Collectors.toMap(e -> e.getInputField(), e -> e.getOutputField()));
	}

	public String getAsyncSoqlId() {
		return asyncSoqlId;
	}

	/**
	 * The JSON round trip copies all fields; the new id keeps the clone from equalling the source,
	 * and its run history starts empty.
	 */
	public AsyncSoqlEntry deepClone() {
		var clone = JsonMapper.INSTANCE.deepClone(this);
		clone.asyncSoqlId = Utils.appendTimestamp("asoql");
		clone.runs = new ArrayList<>();
		return clone;
	}

	public List<AsyncSoqlRun> getRuns() {
		return runs;
	}

	public String getSourceObject() {
		return sourceObject;
	}

	public AsyncSoqlEntry setSourceObject(String sourceObject) {
		this.sourceObject = sourceObject;
		return this;
	}

}
