/*
 * Runs one query step in a background Eclipse job and hands the outcome to one of two callbacks on
 * the UI thread. The query state picks the path: single-record mode reloads one record by type and
 * id, a non-blank next-page URL fetches the next batch, and otherwise the SOQL runs as a
 * split-range query, a polled Bulk API load or a plain query, per the execution options.
 * Exceptions go to the failure callback, and the job itself always returns OK.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.csv.CsvUtils;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlField;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoqlQueryJob extends Job {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private SoqlQueryState queryState;
	private Consumer<Exception> failureCallback;
	private Consumer<SoqlQueryState> successCallback;
	private int batchSize;
	private ScriptExecutionOptions executionOptions;

	public SoqlQueryJob(SoqlQueryState queryState, ScriptExecutionOptions executionOptions, int batchSize, Consumer<SoqlQueryState> successCallback, Consumer<Exception> failureCallback) {
		// The title shown for the job depends on whether a next-page URL is already known.
		super(Dtils.isBlank(queryState.getNextPageUrl()) ? "Executing Soql..." : "Fetching next batch...");
		this.queryState = queryState;
		this.executionOptions = executionOptions;
		this.batchSize = batchSize;
		this.successCallback = successCallback;
		this.failureCallback = failureCallback;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			SoqlQueryState result = null;
			if (queryState.isSingleRecordMode()) {
				// The job's own state object is cleared and refilled, then marked done with a
				// total of 1 and its type replaced by the resolved sobject name.
				queryState.clear();
				var resultSet = queryState.getConnection().queryRecordSet(queryState.getType(), queryState.getId());
				queryState.setSobject(queryState.getConnection().getObjectDetailsCached(resultSet.getSobject().getName(), monitor));
				queryState.setRecords(resultSet.getRecords());
				queryState.setFields(resultSet.getFields());
				queryState.setTotalSize(1);
				queryState.setDone(true);
				queryState.setType(queryState.getSobject().getName());
				result = queryState;
			}
			else if (Dtils.isNotBlank(queryState.getNextPageUrl())) {
				// Paging continues from the stored URL rather than running the SOQL again;
				// batchSize is used only here.
				result = queryState.getConnection().fetchNextBatch(queryState, batchSize, 1, monitor);
			}
			else {
				// Split ranges are checked first, so with both options set the split query runs,
				// not the Bulk API.
				if (executionOptions.isSplitRanges()) {
					result = queryState.getConnection().executeSplitQuery(queryState.getSoql(), executionOptions, monitor);
				}
				else if (executionOptions.isUseBulkApi()) {
					result = executeBulkQuery(queryState.getConnection(), queryState.getSoql(), monitor);
				}
				else {
					result = queryState.getConnection().executeSoql(queryState, monitor);
				}
			}
			// hand the result over to the UI thread
			Utils.acceptInUiThread(successCallback, result);
		} catch (Exception e) {
			// Any exception, including license and bulk errors, reaches the user only through this
			// callback, since the job still returns OK.
			Utils.acceptInUiThread(failureCallback, e);

		}
		return Status.OK_STATUS;
	}

	/**
	 * Starts a Bulk API query through DataloadService, polls its run file until it reports errored
	 * or finished, loads the output CSVs into a new SoqlQueryState, and deletes the run's working
	 * folder in every case.
	 */
	public SoqlQueryState executeBulkQuery(SalesforceConnection conn, String soql, IProgressMonitor monitor) {
		// validate that we are signed in
		conn.connectIfNeeded();

		// validate license
		LicenseFeatures.INSTANCE.requireProfessionalPlus("Bulk API Queries");

		var runJson = DataloadService.instance.queryViaBulkApi(conn, soql, executionOptions.isBulkApiPkChunking());
		var obj = conn.getObjectDetailsCached(SfSqlUtils.parseSoql(soql).getSobject(), monitor);
		// Results go into a fresh state, not the job's queryState, and count as done because bulk
		// output arrives all at once.
		var resultSet = new SoqlQueryState(conn, soql);
		resultSet.setSobject(obj);
		resultSet.setDone(true);
		try {
			while (true) {
				// The wait comes before every read, including the first, so a bulk query always
				// takes at least two seconds.
				Dtils.sleepMs(2000);
				DataloadRun runJsonUpdated = WorkspaceManager.instance.readJson(runJson.getDataload_run_file(), DataloadRun.class); // Load latest run object as Json object

				// The log gets the stack trace; the thrown error carries only the run's message.
				if (runJsonUpdated.getStatus().isErrored()) {
					logger.error("Error while executing soql query via bulk api. " + runJsonUpdated.getStacktraceString());
					throw new BusinessException("Error while executing soql query via bulk api. " + Dtils.emptyIfNull(runJsonUpdated.getMessage()));
				}
				if (runJsonUpdated.getStatus().isFinished()) {
					((DataloadStep) runJsonUpdated.getDataload().getSteps().get(0)).getOutput_urls().forEach(f -> {
						// Each output file replaces the field list with its own header, so the
						// last file's header wins, while records from all files are appended.
						var csvContent = CsvUtils.readFile(f); // Load csv output as CsvContent
						resultSet.setFields(Dtils.mapValues(csvContent.getFields(), ff -> new SoqlField(ff.getName())));
						Dtils.mapValues(csvContent.getRecords(), r -> toSfdcRecord(obj, r)).forEach(resultSet::addRecord);
					});

					break;
				}
			}
		} finally {
			// Two levels above the run file is removed: for a/b/c/run.json that is a/b.
			Dtils.deleteDirQuietly(new File(runJson.getDataload_run_file()).getParentFile().getParentFile());
		}
		resultSet.setTotalSize(resultSet.getRecords().size());

		return resultSet;
	}

	/**
	 * Each column value is converted by its field definition when getFinalField finds one,
	 * otherwise kept as read; a column named id in any case also sets the record id.
	 */
	private SfdcRecord toSfdcRecord(SobjectDetails obj, Record r) {
		Map<String, Object> m = r.getValuesMap();
		var sfdcRecord = new SfdcRecord();
		for (String f : m.keySet()) {
			var ff = queryState.getConnection().getFinalField(obj, f);
			var v = m.get(f);
			if (ff != null) {
				v = ff.convertValue(v);
			}
			sfdcRecord.setField(f, v);
			if (f.equalsIgnoreCase("id")) {
				sfdcRecord.setId(TypeUtils.toString(v));
			}
		}
		return sfdcRecord;
	}

}
