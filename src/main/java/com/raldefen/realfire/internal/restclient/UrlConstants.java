package com.raldefen.realfire.internal.restclient;

/**
 * Addresses of the vendor's server (licences, updates, support) and of the documentation site.
 * The base addresses can be changed without a code change through the system properties
 * realfire.server.url and realfire.docs.url, e.g. to point at a local stand-in server.
 */
public class UrlConstants {

	public static final UrlConstants INSTANCE = new UrlConstants();

	private static final String DOCS_PREFIX = "docs:";

	private UrlConstants() {
	}

	public String getServerUrl() {
		return trimSlash(System.getProperty("realfire.server.url", "https://vendor.example"));
	}

	public String getDocsUrl() {
		return trimSlash(System.getProperty("realfire.docs.url", "https://docs.example"));
	}

	/** "docs:page" becomes the page's address on the documentation site; other urls are kept. */
	public String resolve(String url) {
		return url.startsWith(DOCS_PREFIX) ? getDocsUrl() + "/" + url.substring(DOCS_PREFIX.length()) : url;
	}

	private String api(String path) {
		return getServerUrl() + "/api/" + path;
	}

	private static String trimSlash(String url) {
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public String getLicenseUrl() {
		return api("license/get");
	}

	public String getNewLicenseUrl() {
		return api("license/new");
	}

	public String getActivateLicenseUrl() {
		return api("license/activate");
	}

	public String getFreeLicenseUrl() {
		return api("license/free");
	}

	public String getCheckVersionUrl() {
		return api("update/check-version");
	}

	public String getErrorUploadUrl() {
		return api("errors/upload");
	}

	public String getSupportRequestUrl() {
		return api("support/request");
	}

	public String getSendMailUrl() {
		return api("support/send-mail");
	}

	public String getReviewUrl() {
		return api("support/review");
	}

	public String getBuyUrl() {
		return getServerUrl() + "/buy";
	}

	public String getCompareEditionsUrl() {
		return getServerUrl() + "/compare-editions";
	}

	public String getInstallInstructionsUrl() {
		return resolve("docs:getting-started/setup");
	}
}
