/*
 * Gives each API client the connection and session it works for, plus one way to run a call:
 * invoke times it, logs a failure, and rethrows it unchecked through toRuntimeException, which
 * reads the Salesforce fault code where there is one. Subclasses set up their own endpoints in
 * initConnection. SessionHolder reaches the current SalesforceConnection for session and readonly
 * checks, and ListViewMgmtService builds the ConnectorConfig with the proxy settings.
 */
package com.raldefen.realfire.internal.connection.api;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.SessionExpiredException;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.ui.preferences.ProxyProvider;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.SoapFaultException;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the API clients of one connection: keeps the session and turns failures of a call into
 * unchecked exceptions, an invalid session into SessionExpiredException.
 */
public abstract class ConnectionBase {
	private static final Logger logger = LoggerFactory.getLogger(ConnectionBase.class);

	protected SalesforceConnection connection;
	protected SfdcSession session;

	protected ConnectionBase(SalesforceConnection connection, SfdcSession session) {
		this.connection = connection;
		this.session = session;
	}

	/**
	 * Both subclasses here call this from their constructors.
	 */
	protected abstract void initConnection();

	protected <T> T invoke(String operation, Callable<T> call) {
		long start = System.currentTimeMillis();
		try {
			return call.call();
		} catch (Exception e) {
			logger.error("Error in " + operation + ": " + e.getMessage());
			throw toRuntimeException(e);
		} finally {
			// Runs on success and on failure, so every call's duration is logged at debug level.
			logger.debug(operation + " took " + (System.currentTimeMillis() - start) + "ms");
		}
	}

	public static RuntimeException toRuntimeException(Exception e) {
		// Unchecked exceptions pass through unchanged, so a SessionExpiredException that was
		// already thrown keeps its type.
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		String code = null;
		String message = e.getMessage();
		if (e instanceof ApiFault) {
			ApiFault fault = (ApiFault) e;
			code = fault.getExceptionCode() == null ? null : fault.getExceptionCode().name();
			message = fault.getExceptionMessage();
		} else if (e instanceof SoapFaultException && ((SoapFaultException) e).getFaultCode() != null) {
			code = ((SoapFaultException) e).getFaultCode().getLocalPart();
		}
		// Uses contains, not equals, so any code that includes INVALID_SESSION_ID counts; such a
		// fault becomes a SessionExpiredException with the fault's message.
		if (code != null && code.contains("INVALID_SESSION_ID")) {
			return new SessionExpiredException(message);
		}
		if (code != null) {
			// A blank message falls back to the code, so a fault with code X and no message gives
			// SfdcApiException(X, X).
			return new SfdcApiException(code, Dtils.firstNotBlank(message, code));
		}
		// Checked only after the fault branches, so a fault that has a code keeps it; one without
		// a code gets this generic wording.
		if (e instanceof com.sforce.ws.ConnectionException) {
			return new BusinessException("Error calling Salesforce: " + Dtils.firstNotBlank(message, e.toString()), e);
		}
		return new SystemException(Dtils.firstNotBlank(message, e.toString()), e);
	}

	/**
	 * Session of the connection most recently used (SalesforceConnection.withRetry marks it).
	 */
	static class SessionHolder {

		static SfdcSession getCurrentSession() {
			return current().getSession();
		}

		static void checkWriteAllowed() {
			current().checkNotReadonly();
		}

		private static SalesforceConnection current() {
			SalesforceConnection conn = SalesforceConnection.getCurrent();
			if (conn == null) {
				throw new SessionExpiredException("Connection not established");
			}
			return conn;
		}
	}

	/**
	 * SOAP connector settings shared by the partner, tooling and metadata clients.
	 */
	static class ListViewMgmtService {

		static ConnectorConfig createConnectorConfig() {
			ConnectorConfig config = new ConnectorConfig();
			NetworkConfig nc = ProxyProvider.INSTANCE.getProxyInfo();
			// With no proxy info, or a blank host, the config gets no proxy; credentials are set
			// only when a user name is given.
			if (nc != null && Dtils.isNotBlank(nc.getProxyHost())) {
				config.setProxy(nc.getProxyHost(), nc.getProxyPort());
				if (Dtils.isNotBlank(nc.getProxyUsername())) {
					config.setProxyUsername(nc.getProxyUsername());
					config.setProxyPassword(nc.getProxyPassword());
				}
			}
			return config;
		}
	}
}
