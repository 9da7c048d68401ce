/*
 * Turns either a username and password or an OAuth access token into an SfdcSession. The first
 * route uses a SOAP partner login, and the second reads the identity URL. Both reduce the server
 * URL to scheme and authority and let withUrls add the version and the REST, tooling REST and
 * tooling SOAP URLs. The OAuth start and refresh methods always throw BusinessException.
 * getLoginUrl picks the login host.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.connection.api.ConnectionBase;
import com.raldefen.realfire.internal.connection.model.OAuthInitResponse;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.model.ConnectionConfig;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.LoginFault;
import com.sforce.ws.ConnectorConfig;

import java.net.URI;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Logs in to an org and describes the session: partner, metadata (partner URL with /Soap/m/) and
 * REST URLs. The login URL follows the org type; the system property realfire.loginUrl replaces it.
 */
public class LoginHandler {

	public static String getLoginUrl(OrgType orgType) {
		String url = System.getProperty("realfire.loginUrl");
		if (Dtils.isNotBlank(url))
			return StringUtils.removeEnd(url, "/");
		// Every org type other than sandbox uses the production login host.
		return orgType == OrgType.sandbox ? "https://test.salesforce.com" : "https://login.salesforce.com";
	}

	public SfdcSession loginWithCredentials(String name, String username, String password, OrgType orgType, String version) {
		LoginResult result;
		try {
			ConnectorConfig config = new ConnectorConfig();
			// With manual login the connector does not log in when it is built, so the explicit
			// login call below is the only one.
			config.setManualLogin(true);
			// The endpoint is the login URL, then /services/Soap/u/, then the parsed API version.
			config.setAuthEndpoint(getLoginUrl(orgType) + "/services/Soap/u/" + apiVersion(version));
			config.setServiceEndpoint(config.getAuthEndpoint());
			PartnerConnection conn = new PartnerConnection(config);
			conn.setCallOptions(AppInfo.USER_AGENT, "");
			result = conn.login(username, password);
		} catch (LoginFault e) {
			// A rejected login becomes a ConnectionException that names the connection. Any other
			// failure is converted by ConnectionBase.
			throw new ConnectionException("Login failed for [" + name + "]: " + e.getExceptionMessage(), e);
		} catch (Exception e) {
			throw ConnectionBase.toRuntimeException(e);
		}

		// Keeps only scheme and authority, which are the base for the front-door link and the
		// derived URLs.
		String serverUrl = baseUrl(result.getServerUrl());
		if (result.isPasswordExpired()) {
			// The exception carries a front-door URL built from the new session id, with a return
			// path to the change-password page.
			throw new PasswordExpiredException("The password of [" + username + "] has expired. Change it in Salesforce and connect again.",
					serverUrl + "/secur/frontdoor.jsp?sid=" + result.getSessionId() + "&retURL=%2F_ui%2Fsystem%2Fsecurity%2FChangePassword");
		}
		GetUserInfoResult user = result.getUserInfo();
		// Splits at the last space, so "Ann Marie Lee" gives first "Ann Marie" and last "Lee". A
		// single word "Lee" gives first "Lee" and last "", and a null name gives "" for both.
		String fullName = Dtils.firstNotBlank(user.getUserFullName(), "");
		return withUrls(new SfdcSession().setSessionId(result.getSessionId()).setUserId(result.getUserId())
				.setOrgId(user.getOrganizationId()).setUsername(user.getUserName()).setEmail(user.getUserEmail())
				.setFirstName(StringUtils.substringBeforeLast(fullName, " ")).setLastName(StringUtils.substringAfterLast(fullName, " "))
				.setUserType(user.getUserType()).setOrgType(orgType).setPartnerUrl(result.getServerUrl())
				.setServerUrl(serverUrl), version);
	}

	/**
	 * Describes the session of an access token through the identity URL. A refused token gives
	 * HttpErrorException.
	 */
	@SuppressWarnings("unchecked")
	public SfdcSession loginWithOAuthToken(OrgType orgType, String idUrl, String accessToken, String version) {
		// The access token is sent as a Bearer Authorization header on the identity request.
		RestClient client = new RestClient(null, Dtils.mapOf("Authorization", "Bearer " + accessToken));
		Map<String, Object> id = JsonMapper.INSTANCE.toObject(client.getText(idUrl));
		Map<String, String> urls = (Map<String, String>) id.get("urls");
		// The identity response's partner URL holds a {version} placeholder, which is filled with
		// the parsed version.
		String partnerUrl = urls.get("partner").replace("{version}", apiVersion(version));
		String serverUrl = baseUrl(partnerUrl);
		return withUrls(new SfdcSession().setSessionId(accessToken).setUserId((String) id.get("user_id"))
				.setOrgId((String) id.get("organization_id")).setUsername((String) id.get("username"))
				.setEmail((String) id.get("email")).setFirstName((String) id.get("first_name"))
				.setLastName((String) id.get("last_name")).setUserType((String) id.get("user_type"))
				.setOrgType(orgType).setServerUrl(serverUrl).setPartnerUrl(partnerUrl), version);
	}

	/**
	 * Needs a registered OAuth client, which this build does not have.
	 */
	public OAuthInitResponse startOAuthLogin(IProgressMonitor monitor, boolean interactive, String name, String username,
			OrgType orgType, String version) {
		// Always throws, whatever the arguments.
		throw new BusinessException("OAuth login is not available in this build. Please use username and password.");
	}

	public String refreshAccessToken(ConnectionConfig config, String refreshToken) {
		throw new BusinessException("OAuth login is not available in this build. Please use username and password.");
	}

	/**
	 * "Latest", blank or unparsable labels give the default version.
	 */
	private static String apiVersion(String version) {
		return String.valueOf(Utils.parseApiVersion(version));
	}

	private static SfdcSession withUrls(SfdcSession session, String version) {
		String v = apiVersion(version);
		String server = session.getServerUrl();
		// All three URLs hang off the server base with the same version, e.g. base B and version v
		// give B/services/data/vv, B/services/data/vv/tooling and B/services/Soap/T/v.
		return session.setVersion(v).setRestUrl(server + "/services/data/v" + v)
				.setToolingRestUrl(server + "/services/data/v" + v + "/tooling")
				.setToolingSoapUrl(server + "/services/Soap/T/" + v);
	}

	private static String baseUrl(String url) {
		URI uri = URI.create(url);
		return uri.getScheme() + "://" + uri.getAuthority();
	}
}
