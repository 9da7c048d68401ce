/*
 * Runs one query or queryAll as an Eclipse Job. run builds a SOAP envelope holding the session id
 * and the SOQL, posts it to the session's partner URL, and hands the reply stream to
 * QueryResponseParser together with the response and the callback. The parsed RecordGroup is
 * stored on the response, and then completion or failure is posted to the callback on the UI
 * thread. Set the callback before scheduling, since run reads it while the job executes.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.ui.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs one SOQL query as a background job through the partner SOAP API and streams the answer
 * through QueryResponseParser, reporting to the callback.
 */
public class QueryExecutor extends Job {

	private final SalesforceConnection connection;
	private final String soql;
	private final boolean queryAll;
	/**
	 * May stay null, in which case run records the outcome only in the response.
	 */
	private QueryExecutorCallback callback;
	private final QueryExecutorResponse response = new QueryExecutorResponse();

	public QueryExecutor(SalesforceConnection connection, String soql, boolean queryAll) {
		super("Executing Soql...");
		this.connection = connection;
		this.soql = soql;
		this.queryAll = queryAll;
	}

	public QueryExecutor setCallback(QueryExecutorCallback callback) {
		this.callback = callback;
		return this;
	}

	public QueryExecutorResponse getResponse() {
		return response;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Timing starts before the session lookup, so the reported time covers the request, the
		// network wait and the parsing.
		long start = System.currentTimeMillis();
		try {
			SfdcSession session = connection.getSession();
			String op = queryAll ? "queryAll" : "query";
			// The session id and the SOQL are XML-escaped so that a character such as < or & in a
			// WHERE clause cannot break the envelope.
			String body = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:partner.soap.sforce.com\">"
					+ "<soapenv:Header><urn:SessionHeader><urn:sessionId>" + StringEscapeUtils.escapeXml10(session.getSessionId())
					+ "</urn:sessionId></urn:SessionHeader></soapenv:Header><soapenv:Body><urn:" + op + "><urn:queryString>"
					+ StringEscapeUtils.escapeXml10(soql) + "</urn:queryString></urn:" + op + "></soapenv:Body></soapenv:Envelope>";

			HttpURLConnection http = (HttpURLConnection) new URL(session.getPartnerUrl()).openConnection();
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			http.setRequestProperty("SOAPAction", "\"\"");
			try (OutputStream out = http.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// A fault comes with status 500 and its envelope in the error stream.
			InputStream in = http.getResponseCode() >= 400 ? http.getErrorStream() : http.getInputStream();
			// getErrorStream can give null on an error status when the server sends no body, so
			// this turns that case into an exception with the status code.
			if (in == null) {
				throw new QueryExecutionException("Query failed with HTTP status " + http.getResponseCode());
			}
			try (in) {
				RecordGroup group = new QueryResponseParser(response, callback, null, false, queryAll).parse(in, monitor);
				response.setRecordGroup(group);
			}
			// Completion is reported only when the parser produced a group.
			if (group() != null && callback != null) {
				long timeTaken = System.currentTimeMillis() - start;
				Utils.runInUiThread(() -> callback.queryExecutionCompleted(group(), timeTaken));
			}
		} catch (Exception e) {
			// Network, parser and HTTP failures all land here, but the job still returns OK, so
			// errors surface only through the response and the callback.
			response.setErrorMessage(e.getMessage());
			if (callback != null) {
				Utils.runInUiThread(() -> callback.queryExecutionFailed(e.getMessage()));
			}
		}
		return Status.OK_STATUS;
	}

	private RecordGroup group() {
		return response.getRecordGroup();
	}
}
