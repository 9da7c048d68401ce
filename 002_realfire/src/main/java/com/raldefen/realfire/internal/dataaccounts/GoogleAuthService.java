/*
 * Keeps OAuth credentials for Google data accounts in a file data store under the workspace root
 * and uses them for API calls. Authorization runs through the Google API client's installed-app
 * flow, which writes granted tokens into that same store, and loadCredentials later reads them
 * back through a flow built the same way. getUserInfo calls the userinfo endpoint and, on a 401,
 * calls refreshAccessToken, which posts the refresh token to the token endpoint, saves the new
 * access token and expiry, and then retries once. revokeAccessToken only clears both tokens in the
 * local store.
 */
package com.raldefen.realfire.internal.dataaccounts;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.gapi.GoogleCreds;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.dataloader.common.restclient.datasource.google.RealfireFileDataStoreFactory;
import com.raldefen.realfire.internal.connection.NotConnectedException;
import com.raldefen.realfire.internal.dataaccounts.model.OAuthUserInfo;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.restclient.GoogleClientConfig;
import com.raldefen.realfire.internal.restclient.HttpClient;
import com.raldefen.realfire.internal.restclient.RestClientException;
import com.raldefen.realfire.internal.workspace.WorkspaceLocator;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.DataStore;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class GoogleAuthService {
	/**
	 * Single shared instance created at class load; the constructor reads the workspace root, so
	 * WorkspaceLocator must already resolve a path when this class is first used, and an
	 * IOException there fails class initialization.
	 */
	public static GoogleAuthService instance = new GoogleAuthService();

	/**
	 * Shared by every flow built in createAuthorizationFlow and by getCredentialStore, so tokens
	 * written by the authorization flow are the same entries read and edited here.
	 */
	private RealfireFileDataStoreFactory dataStoreFactory;
	
	private GoogleAuthService() {
		try {
			this.dataStoreFactory = new RealfireFileDataStoreFactory(new File(WorkspaceLocator.instance.getRootPath()));
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * The account name is passed as the email for GoogleCreds and the account id as the store key.
	 */
	public GoogleCreds getCredentials(DataAccount acc) {
		return loadCredentials(acc.getName(), acc.getId());
	}
	
	public GoogleCreds loadCredentials(String email, String dataAccountId) {
		try {
			// false selects the "auto" approval prompt in createAuthorizationFlow; loadCredential
			// only reads the entry stored for dataAccountId and yields null when none exists.
			final boolean additionalScopes = false;
			GoogleAuthorizationCodeFlow flow = createAuthorizationFlow(additionalScopes);
			return new GoogleCreds(email, flow.loadCredential(dataAccountId));
		} catch (Exception e) {
			throw new RuntimeException("Error getting gauth credentials " + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns null when the id has no entry; any failure, including a ClassCastException from a
	 * value of another type, is wrapped in a RuntimeException.
	 */
	public StoredCredential getStoredCredential(String dataAccountId) {
		try {
			return (StoredCredential) getCredentialStore().get(dataAccountId);
		} catch (Exception e) {
			throw new RuntimeException("Error getting gauth credentials " + e.getMessage(), e);
		}
	}
	
	private DataStore<Serializable> getCredentialStore() {
		try {
			// This name matches StoredCredential.DEFAULT_DATA_STORE_ID, the store the Google flow
			// uses, so this reads the same entries the flow writes.
			return dataStoreFactory.getDataStore("StoredCredential");
		} catch (IOException e) {
			throw new RuntimeException("Error while getting the credentials datastore", e);
		}
	}
	
	/**
	 * Does nothing for an unknown id. Otherwise both tokens are nulled and the expiry set to now,
	 * so the entry can neither be used nor refreshed; a write failure is swallowed and leaves the
	 * old entry in place.
	 */
	public void revokeAccessToken(String dataAccountId) {
		StoredCredential creds = this.getStoredCredential(dataAccountId);
		if (creds == null) {
			return;
		}
		
		creds.setRefreshToken(null);
		creds.setAccessToken(null);
		creds.setExpirationTimeMilliseconds(System.currentTimeMillis());
		
		try {
			getCredentialStore().set(dataAccountId, creds);
		} catch (IOException e) {
			// Ignore
		}
	}	
	
	/**
	 * Returns null when no credential is stored. A 401 is treated as an expired access token:
	 * refreshAccessToken runs and the request is retried once, a failure of that retry propagates
	 * as thrown, and any other first error is wrapped.
	 */
	public OAuthUserInfo getUserInfo(String dataAccountId) {
		StoredCredential creds = this.getStoredCredential(dataAccountId);
		if (creds == null) {
			return null;
		}
		
		try {
			return fetchUserInfo(dataAccountId, creds.getAccessToken());
		} catch (Exception e) {
			// Request failed
			 if (e instanceof RestClientException && ((RestClientException)e).getStatusCode() == 401) {
				 refreshAccessToken(dataAccountId);
				 // fetchUserInfo builds its URL from the credential it re-reads from the store, so
				 // this retry sends the token the refresh just saved.
				 return fetchUserInfo(dataAccountId, creds.getAccessToken());
			 }
			 
			 throw new RuntimeException("Exception while getting the user info " + e.getMessage(), e);
		}
	}

	/**
	 * Throws NotConnectedException if the entry is gone. RestClientException is rethrown unchanged
	 * so getUserInfo can inspect its status code; anything else, such as a JSON mapping error, is
	 * wrapped.
	 */
	private OAuthUserInfo fetchUserInfo(String dataAccountId, String accessToken) {
		StoredCredential creds = this.getStoredCredential(dataAccountId);
		if (creds == null) {
			throw new NotConnectedException();
		}
		
		try {
			String url = "https://www.googleapis.com/oauth2/v1/userinfo?access_token=" + creds.getAccessToken();
			
			String resStr = HttpClient.instance.get(url);
			return JsonMapper.INSTANCE.toObject(resStr, OAuthUserInfo.class);
		} catch (Exception e) {
			if (e instanceof RestClientException) {
				throw e;
			}
			throw new RuntimeException("Exception while getting the user info " + e.getMessage(), e);
		}		
	}
	
	/**
	 * Fails at once with SystemException when nothing is stored or there is no refresh token, as
	 * after revokeAccessToken. Errors inside the progress task are captured in exRef so they can
	 * be rethrown here on the calling side.
	 */
	public void refreshAccessToken(String dataAccessId) {
		StoredCredential creds = this.getStoredCredential(dataAccessId);
		if (creds == null) {
			throw new SystemException("There is no Google Auth credentials stored for " + dataAccessId);
		}
		
		if (creds.getRefreshToken() == null) {
			throw new SystemException("There is no Google Auth refresh token for " + dataAccessId);
		}
		
		AtomicReference<SystemException> exRef = new AtomicReference<>();
		
		UiHelper.runWithProgress("Refreshing Google Account Access Token...", -1, mon -> {
			try {
				// Client id and secret come from the "installed" section of the same client
				// secrets JSON that createAuthorizationFlow loads.
				Map<String, Object> authCreds = (Map<String, Object>) JsonMapper.INSTANCE.toObject(GoogleClientConfig.instance.secretsJson).get("installed");
				
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("client_id", authCreds.get("client_id"));
				params.put("client_secret", authCreds.get("client_secret"));
				params.put("refresh_token", creds.getRefreshToken());
				params.put("grant_type", "refresh_token");
				
				String resStr = HttpClient.instance.post("https://www.googleapis.com/oauth2/v4/token", params);
				Map<String, Object> resMap = JsonMapper.INSTANCE.toObject(resStr);
				
				creds.setAccessToken(resMap.get("access_token").toString());
				// expires_in is in seconds: 3600 gives an expiry 3,600,000 ms after now. Only
				// access token and expiry are overwritten, so the refresh token stays stored for
				// the next refresh.
				creds.setExpirationTimeMilliseconds(System.currentTimeMillis() + TypeUtils.toLong(resMap.get("expires_in")) * 1000);
				
				getCredentialStore().set(dataAccessId, creds);
				
			} catch (Exception e) {
				exRef.set(new SystemException("Exception while getting access token " + e.getMessage(), e));
			}
		});
		
		if (exRef.get() != null) {
			throw exRef.get();
		}
		
	}
	
	/**
	 * true makes the flow force the consent prompt even if consent was given before; the library
	 * stores the resulting tokens under the key passed to authorize, here the email.
	 */
	public Credential authorize2(String email, LocalServerReceiver receiver) {
		try {
			final boolean additionalScopes = true;
			
			GoogleAuthorizationCodeFlow flow = createAuthorizationFlow(additionalScopes);
			
			return new AuthorizationCodeInstalledApp(flow, receiver).authorize(email);
		}
		catch (Exception e) {
			// A NullPointerException from the flow becomes a null result; every other failure is
			// wrapped.
			if (e instanceof NullPointerException) {
				return null;
			}
			
			throw new RuntimeException("Exception while initializing oauth", e);
		}	
    }	
	
	/**
	 * Scopes are the same in both modes: email and profile for user info, plus spreadsheets and
	 * drive. Offline access asks for the refresh token that refreshAccessToken needs; the flag
	 * only switches the approval prompt between "force" and "auto". Each call parses the secrets
	 * JSON again and creates a new trusted transport.
	 */
	private GoogleAuthorizationCodeFlow createAuthorizationFlow(boolean additionalScopes) throws IOException, GeneralSecurityException {
		List<String> defaultScopes = Arrays.asList("https://www.googleapis.com/auth/userinfo.email",
				"https://www.googleapis.com/auth/userinfo.profile", 
				"https://www.googleapis.com/auth/spreadsheets",
				"https://www.googleapis.com/auth/drive");
				
		GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(new JacksonFactory(),
		        new StringReader(GoogleClientConfig.instance.secretsJson));
		
		GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
		        GoogleNetHttpTransport.newTrustedTransport(), JacksonFactory.getDefaultInstance(), clientSecrets,
		        	defaultScopes)
		    .setDataStoreFactory(dataStoreFactory)
		    .setAccessType("offline")
		    .setApprovalPrompt(additionalScopes ? "force" : "auto")
		    .build();
		
		return flow;
	}	
}
