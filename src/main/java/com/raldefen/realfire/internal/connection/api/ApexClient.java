/*
 * Sends anonymous Apex through ToolingSoapApi and copies the compile and run outcome into an
 * ExecuteApexResponse. When debug levels are given and the code compiled, it then queries ApexLog
 * for the session user's newest log since just before the run, downloads the body through a
 * RestClient that sends the session id as a bearer token, writes the log with DebugLogService, and
 * attaches both text and log to the response. initConnection must run before any call, and the
 * constructor does that.
 */
package com.raldefen.realfire.internal.connection.api;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ExecuteApexResponse;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.debuglogs.DebugLogService;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.debuglogs.model.LogCategory;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;
import com.sforce.soap.tooling.ExecuteAnonymousResult;
import com.sforce.soap.tooling.LogCategoryLevel;
import com.sforce.soap.tooling.LogInfo;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Runs anonymous Apex through the tooling SOAP api, the debug levels in its DebuggingHeader, and,
 * when levels are given, reads back the newest log the session user wrote during the run and keeps
 * it in a file.
 */
public class ApexClient extends ConnectionBase {

	private RestClient restClient;
	private ToolingSoapApi tooling;

	public ApexClient(SalesforceConnection connection, SfdcSession session) {
		super(connection, session);
		initConnection();
	}

	@Override
	protected void initConnection() {
		Map<String, String> headers = Dtils.mapOf(
				"Authorization", "Bearer " + session.getSessionId(),
				"Sforce-Call-Options", "client=" + AppInfo.USER_AGENT);
		restClient = new RestClient(session.getRestUrl(), headers);
		tooling = new ToolingSoapApi(connection, session);
	}

	public ExecuteApexResponse runApex(String code, DebugLogLevels levels, boolean taggedLogs) {
		// Goes through SessionHolder, so without a current connection this throws
		// SessionExpiredException before anything is sent.
		SessionHolder.checkWriteAllowed();
		Instant start = Instant.now();
		// Null levels send no log settings.
		ExecuteAnonymousResult result = tooling.executeAnonymous(code, levels == null ? null : toLogInfos(levels));

		ExecuteApexResponse response = new ExecuteApexResponse(code, null)
				.setCompiled(result.getCompiled())
				.setSuccess(result.getSuccess())
				.setCompileProblem(result.getCompileProblem())
				.setExceptionMessage(result.getExceptionMessage())
				.setExceptionStackTrace(result.getExceptionStackTrace())
				.setLine(result.getLine())
				.setColumn(result.getColumn());

		if (levels != null && response.isCompiled()) {
			fetchLatestLog(start, response);
		}
		// Measured after the log download, so the time includes the ApexLog query and the body
		// fetch, not only the run.
		response.setTimeTaken((int) (System.currentTimeMillis() - start.toEpochMilli()));
		return response;
	}

	/**
	 * Each category with a level, as LogInfo names them: APEX_CODE at DEBUG gives Apex_code at Debug.
	 */
	private static LogInfo[] toLogInfos(DebugLogLevels levels) {
		// Categories whose level is null are left out; a name with no matching tooling constant
		// makes valueOf throw IllegalArgumentException.
		List<LogInfo> infos = new ArrayList<>();
		for (LogCategory category : LogCategory.values()) {
			if (levels.get(category) != null) {
				LogInfo info = new LogInfo();
				info.setCategory(com.sforce.soap.tooling.LogCategory.valueOf(StringUtils.capitalize(category.name().toLowerCase())));
				info.setLevel(LogCategoryLevel.valueOf(StringUtils.capitalize(levels.get(category).name().toLowerCase())));
				infos.add(info);
			}
		}
		return infos.toArray(new LogInfo[0]);
	}

	private void fetchLatestLog(Instant since, ExecuteApexResponse response) {
		// The window starts five seconds before the local start time, so a log stamped slightly
		// earlier than this machine's clock still matches; a run started at T searches from T
		// minus 5s. Ordering by StartTime desc with limit 1 keeps only the newest log.
		String soql = "select Application, DurationMilliseconds, Id, Location, LogLength, LogUser.Name, LogUserId, Operation, Request, StartTime, Status from ApexLog where LogUserId = '"
				+ session.getUserId() + "' and StartTime >= " + DateTimeFormatter.ISO_INSTANT.format(since.minusSeconds(5))
				+ " order by StartTime desc limit 1";
		List<SfdcRecord> records = connection.runSoql(soql, new NullProgressMonitor()).getRecords();
		// When no log is found, the response is left without log text or a log.
		if (records.isEmpty())
			return;
		// Written where the debug log views and the open/save log actions find it
		DebugLog log = DebugLogService.instance.toDebugLog(records.get(0));
		// A failed download reaches the caller as converted by invoke, after the log record has
		// already been read.
		String body = invoke("Get Apex Log", () -> restClient.getText("/sobjects/ApexLog/" + log.getId() + "/Body"));
		DebugLogService.instance.writeLogFile(connection, log, body);
		response.setLogText(body).setDebugLog(log);
	}
}
