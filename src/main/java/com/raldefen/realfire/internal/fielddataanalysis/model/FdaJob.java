/*
 * Holds one field data analysis job: connection id, name, target sobjects, field lists, picklist
 * deep-analysis flag, SOQL suffix, thread count and its runs. Identity is the generated id alone,
 * because equals and hashCode compare nothing else, so two jobs with different settings but the
 * same id are equal. Setters return this so calls can be chained. deepClone copies through the
 * JSON mapper and then assigns a fresh id, so a copy never equals its source.
 */
package com.raldefen.realfire.internal.fielddataanalysis.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;

public class FdaJob {
	/**
	 * Ids take the form "fda-job-" followed by Utils.uniqueTimestamp().
	 */
	public static final String JOB_PREFIX = "fda-job";
	private String connId = null;
	/**
	 * Every instance gets a new id when it is constructed.
	 */
	private String id = newId();
	private String name;
	private List<String> sobjects = new ArrayList<>();
	/**
	 * Null or blank means all fields; the jobs table shows it as "All".
	 */
	private String fields = null;
	private String deepAnalyzeFields = null;
	private boolean deepAnalyzePicklists = false;
	private String soqlSuffix;
	/**
	 * Default thread count for a new job is 5.
	 */
	private int threads = 5;
	private List<FdaRun> runs = new ArrayList<>();

	private String newId() {
		return JOB_PREFIX + "-" + Utils.uniqueTimestamp();
	}

	public String getName() {
		return name;
	}

	public FdaJob setName(String name) {
		this.name = name;
		return this;
	}

	public String getSoqlSuffix() {
		return soqlSuffix;
	}

	public FdaJob setSoqlSuffix(String whereClause) {
		this.soqlSuffix = whereClause;
		return this;
	}

	/**
	 * Only id feeds the hash, giving 31 * 1 + id.hashCode(), or 31 when id is null, which keeps it
	 * consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		FdaJob other = (FdaJob) obj;
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

	public List<String> getSobjects() {
		return sobjects;
	}

	public FdaJob setSobjects(List<String> sobjects) {
		this.sobjects = sobjects;
		return this;
	}

	public String getId() {
		return id;
	}

	/**
	 * The fresh id makes the clone a new job for equals and the store. A null name becomes "null
	 * Copy" through string concatenation.
	 */
	public FdaJob deepClone() {
		FdaJob j = JsonMapper.INSTANCE.deepClone(this);
		j.id = newId();
		j.setName(j.getName() + " Copy");
		return j;
	}

	public int getThreads() {
		return threads;
	}

	public FdaJob setThreads(int threads) {
		this.threads = threads;
		return this;
	}

	public String getDeepAnalyzeFields() {
		return deepAnalyzeFields;

	}

	public FdaJob setDeepAnalyzeFields(String deepAnalyzeFields) {
		this.deepAnalyzeFields = deepAnalyzeFields;
		return this;
	}

	public String getConnId() {
		return connId;
	}

	public FdaJob setConnId(String connId) {
		this.connId = connId;
		return this;
	}

	public List<FdaRun> getRuns() {
		return runs;
	}

	public FdaJob setRuns(List<FdaRun> runs) {
		this.runs = runs;
		return this;
	}

	public boolean isDeepAnalyzePicklists() {
		return deepAnalyzePicklists;
	}

	public FdaJob setDeepAnalyzePicklists(boolean deepAnalyzePicklistFields) {
		this.deepAnalyzePicklists = deepAnalyzePicklistFields;
		return this;
	}

	/**
	 * True when picklist deep analysis is on or any deep-analyze field list is non-blank.
	 */
	public boolean isDeepAnalyzeValues() {
		return isDeepAnalyzePicklists() || Dtils.isNotBlank(getDeepAnalyzeFields());
	}

	public String getFields() {
		return fields;
	}

	public FdaJob setFields(String list) {
		this.fields = list;
		return this;
	}
}
