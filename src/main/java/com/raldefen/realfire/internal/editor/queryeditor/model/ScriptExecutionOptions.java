/*
 * Holds the settings of one script run as plain fields, each with a getter and a chaining setter.
 * Setters store values as given, so values such as a thread count of zero are not rejected here.
 * Defaults come only from the field initializers: all flags are off, the time bounds and editor
 * instance id start as null, and the split range starts on CreatedDate with seven days and five
 * threads.
 */
package com.raldefen.realfire.internal.editor.queryeditor.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.time.ZonedDateTime;

/**
 * Options of one script run; stored as JSON in the preferences, so every setter returns this for
 * chaining.
 */
public class ScriptExecutionOptions implements JsonSerializable {

	/**
	 * Every boolean option starts false, so a new instance turns nothing on until a setter is
	 * called.
	 */
	private boolean soqlExplain;
	private boolean useToolingApi;
	private boolean useBulkApi;
	private boolean bulkApiPkChunking;
	private boolean executeDirect;
	private boolean rawOutput;
	private boolean skipVariables;
	private boolean includeDeletedRecords;
	private boolean continueWithDml;
	private String editorInstanceId;
	/**
	 * The split range values are kept while splitRanges is false, so turning it on later finds the
	 * last field and bounds set.
	 */
	private boolean splitRanges;
	private String splitRangeField = "CreatedDate";
	/**
	 * These bounds are strings, not numbers, and are stored exactly as set.
	 */
	private String splitRangeFrom = "1";
	private String splitRangeTo = "0";
	/**
	 * The time bounds are separate from the string bounds above and start as null; setting one
	 * leaves the other unchanged.
	 */
	private ZonedDateTime splitRangeFromTime;
	private ZonedDateTime splitRangeToTime;
	/**
	 * Any int is accepted, including zero or a negative value.
	 */
	private int splitRangeDays = 7;
	/**
	 * As with the day count, the setter stores the value without checks.
	 */
	private int threads = 5;

	public boolean isSoqlExplain() {
		return soqlExplain;
	}

	/**
	 * Every setter follows this pattern, so calls chain, as in new
	 * ScriptExecutionOptions().setUseBulkApi(true).setThreads(10).
	 */
	public ScriptExecutionOptions setSoqlExplain(boolean soqlExplain) {
		this.soqlExplain = soqlExplain;
		return this;
	}

	public boolean isUseToolingApi() {
		return useToolingApi;
	}

	public ScriptExecutionOptions setUseToolingApi(boolean useToolingApi) {
		this.useToolingApi = useToolingApi;
		return this;
	}

	public boolean isUseBulkApi() {
		return useBulkApi;
	}

	public ScriptExecutionOptions setUseBulkApi(boolean useBulkApi) {
		this.useBulkApi = useBulkApi;
		return this;
	}

	public boolean isBulkApiPkChunking() {
		return bulkApiPkChunking;
	}

	public ScriptExecutionOptions setBulkApiPkChunking(boolean bulkApiPkChunking) {
		this.bulkApiPkChunking = bulkApiPkChunking;
		return this;
	}

	public boolean isExecuteDirect() {
		return executeDirect;
	}

	public ScriptExecutionOptions setExecuteDirect(boolean executeDirect) {
		this.executeDirect = executeDirect;
		return this;
	}

	public boolean isRawOutput() {
		return rawOutput;
	}

	public ScriptExecutionOptions setRawOutput(boolean rawOutput) {
		this.rawOutput = rawOutput;
		return this;
	}

	public boolean isSkipVariables() {
		return skipVariables;
	}

	public ScriptExecutionOptions setSkipVariables(boolean skipVariables) {
		this.skipVariables = skipVariables;
		return this;
	}

	public boolean isIncludeDeletedRecords() {
		return includeDeletedRecords;
	}

	public ScriptExecutionOptions setIncludeDeletedRecords(boolean includeDeletedRecords) {
		this.includeDeletedRecords = includeDeletedRecords;
		return this;
	}

	public boolean isContinueWithDml() {
		return continueWithDml;
	}

	public ScriptExecutionOptions setContinueWithDml(boolean continueWithDml) {
		this.continueWithDml = continueWithDml;
		return this;
	}

	public String getEditorInstanceId() {
		return editorInstanceId;
	}

	public ScriptExecutionOptions setEditorInstanceId(String editorInstanceId) {
		this.editorInstanceId = editorInstanceId;
		return this;
	}

	public boolean isSplitRanges() {
		return splitRanges;
	}

	public ScriptExecutionOptions setSplitRanges(boolean splitRanges) {
		this.splitRanges = splitRanges;
		return this;
	}

	public String getSplitRangeField() {
		return splitRangeField;
	}

	public ScriptExecutionOptions setSplitRangeField(String splitRangeField) {
		this.splitRangeField = splitRangeField;
		return this;
	}

	public String getSplitRangeFrom() {
		return splitRangeFrom;
	}

	public ScriptExecutionOptions setSplitRangeFrom(String splitRangeFrom) {
		this.splitRangeFrom = splitRangeFrom;
		return this;
	}

	public String getSplitRangeTo() {
		return splitRangeTo;
	}

	public ScriptExecutionOptions setSplitRangeTo(String splitRangeTo) {
		this.splitRangeTo = splitRangeTo;
		return this;
	}

	public ZonedDateTime getSplitRangeFromTime() {
		return splitRangeFromTime;
	}

	public ScriptExecutionOptions setSplitRangeFromTime(ZonedDateTime splitRangeFromTime) {
		this.splitRangeFromTime = splitRangeFromTime;
		return this;
	}

	public ZonedDateTime getSplitRangeToTime() {
		return splitRangeToTime;
	}

	public ScriptExecutionOptions setSplitRangeToTime(ZonedDateTime splitRangeToTime) {
		this.splitRangeToTime = splitRangeToTime;
		return this;
	}

	public int getSplitRangeDays() {
		return splitRangeDays;
	}

	public ScriptExecutionOptions setSplitRangeDays(int splitRangeDays) {
		this.splitRangeDays = splitRangeDays;
		return this;
	}

	public int getThreads() {
		return threads;
	}

	public ScriptExecutionOptions setThreads(int threads) {
		this.threads = threads;
		return this;
	}
}
