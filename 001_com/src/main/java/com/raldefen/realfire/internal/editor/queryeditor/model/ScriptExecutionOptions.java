package com.raldefen.realfire.internal.editor.queryeditor.model;

/**
 * Options of one script run; stored as JSON in the preferences, so every setter returns this for
 * chaining.
 */
public class ScriptExecutionOptions {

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

	public boolean isSoqlExplain() {
		return soqlExplain;
	}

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
}
