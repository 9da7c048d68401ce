package com.raldefen.realfire.internal.fielddataanalysis.model;

import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.ArrayList;
import java.util.List;

/**
 * The statistics of every field analysed by one run, saved as "<runId>-result.json".
 */
public class FdaResult {

	private String jobId;
	private String runId;
	private String connId;
	private List<FdaField> fields = new ArrayList<>();

	public String getJobId() {
		return jobId;
	}

	public FdaResult setJobId(String jobId) {
		this.jobId = jobId;
		return this;
	}

	public String getRunId() {
		return runId;
	}

	public FdaResult setRunId(String runId) {
		this.runId = runId;
		return this;
	}

	public String getConnId() {
		return connId;
	}

	public FdaResult setConnId(String connId) {
		this.connId = connId;
		return this;
	}

	public List<FdaField> getFields() {
		return fields;
	}

	/**
	 * The statistics of a field of an object, added on first use. Records of several objects are
	 * analysed at once, so the lookup is synchronized.
	 */
	public synchronized FdaField getStats(SobjectDetails details, SobjectField field) {
		for (FdaField f : fields) {
			if (details.getName().equalsIgnoreCase(f.getSobjectName())
					&& field.getName().equalsIgnoreCase(f.getFieldName()))
				return f;
		}
		FdaField f = new FdaField()
				.setSobjectName(details.getName())
				.setSobjectLabel(details.getLabel())
				.setFieldName(field.getName())
				.setFieldLabel(field.getLabel())
				.setFieldType(field.getType());
		fields.add(f);
		return f;
	}
}
