package com.raldefen.realfire.internal.connection.api;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ExecuteApexResponse;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.debuglogs.DebugLogService;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

/**
 * Runs anonymous Apex through the tooling REST api and, when debug levels are given, reads back the
 * newest log the session user wrote during the run and keeps it in a file.
 */
public class ApexClient extends ConnectionBase {

	private RestClient restClient;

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
	}

	public ExecuteApexResponse runApex(String code, DebugLogLevels levels, boolean taggedLogs) {
		SessionHolder.checkWriteAllowed();
		Instant start = Instant.now();
		Map<String, Object> result = invoke("Execute Apex", () -> JsonMapper.INSTANCE
				.toObject(restClient.getText("/tooling/executeAnonymous/?anonymousBody=" + Dtils.urlEncode(code))));

		ExecuteApexResponse response = new ExecuteApexResponse(code, null)
				.setCompiled(Boolean.TRUE.equals(TypeUtils.toBoolean(result.get("compiled"))))
				.setSuccess(Boolean.TRUE.equals(TypeUtils.toBoolean(result.get("success"))))
				.setCompileProblem((String) result.get("compileProblem"))
				.setExceptionMessage((String) result.get("exceptionMessage"))
				.setExceptionStackTrace((String) result.get("exceptionStackTrace"))
				.setLine(TypeUtils.toInteger(result.get("line"), 0))
				.setColumn(TypeUtils.toInteger(result.get("column"), 0));

		if (levels != null && response.isCompiled()) {
			fetchLatestLog(start, response);
		}
		response.setTimeTaken((int) (System.currentTimeMillis() - start.toEpochMilli()));
		return response;
	}

	@SuppressWarnings("unchecked")
	private void fetchLatestLog(Instant since, ExecuteApexResponse response) {
		String soql = "select Id from ApexLog where LogUserId = '" + session.getUserId() + "' and StartTime >= "
				+ DateTimeFormatter.ISO_INSTANT.format(since.minusSeconds(5)) + " order by StartTime desc limit 1";
		Map<String, Object> res = invoke("Find Apex Log",
				() -> JsonMapper.INSTANCE.toObject(restClient.getText("/tooling/query?q=" + Dtils.urlEncode(soql))));
		List<Map<String, Object>> records = (List<Map<String, Object>>) res.get("records");
		if (records == null || records.isEmpty())
			return;
		String id = (String) records.get(0).get("Id");
		String body = invoke("Get Apex Log", () -> restClient.getText("/sobjects/ApexLog/" + id + "/Body"));
		// Written where the debug log views and the open/save log actions find it
		DebugLog log = new DebugLog().setId(id);
		DebugLogService.instance.writeLogFile(connection, log, body);
		response.setLogText(body).setDebugLog(log);
	}
}
