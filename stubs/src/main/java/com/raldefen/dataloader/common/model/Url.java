// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

import org.apache.commons.lang3.StringUtils;

/**
 * A data source url: "file://<path>" for files, "<type>:<name>" for the others (for example
 * "sfdc:MyOrg", "gsheet:MyAccount", "fileds:MyFolder").
 */
public class Url {

	private final String type;
	private final String name;

	public Url(String url) {
		String u = StringUtils.defaultString(url).trim();
		int colon = u.indexOf(':');
		if (colon < 0) {
			type = null;
			name = u;
		} else {
			type = u.substring(0, colon);
			String rest = u.substring(colon + 1);
			name = rest.startsWith("//") ? rest.substring(2) : rest;
		}
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return name;
	}

	public boolean isFile() {
		return "file".equalsIgnoreCase(type);
	}

	public boolean isSfdc() {
		return "sfdc".equalsIgnoreCase(type);
	}

	public boolean isGSheet() {
		return "gsheet".equalsIgnoreCase(type);
	}

	public boolean isFileDs() {
		return "fileds".equalsIgnoreCase(type);
	}

	@Override
	public String toString() {
		return type == null ? name : type + (isFile() ? "://" : ":") + name;
	}

	public static String getSfdcUrl(String name) {
		return "sfdc:" + name;
	}

	public static String getFileDsUrl(String name) {
		return "fileds:" + name;
	}

	public static String getFileUrl(String path) {
		return "file://" + path;
	}

	/** The connection name of an sfdc url, else null. */
	public static String getSfdcName(String url) {
		return url != null && new Url(url).isSfdc() ? new Url(url).getName() : null;
	}

	/** The path of a file url, else null. */
	public static String getFilePath(String url) {
		return url != null && new Url(url).isFile() ? new Url(url).getPath() : null;
	}

	/** The name part of any url. */
	public static String getDsName(String url) {
		return url == null ? null : new Url(url).getName();
	}
}
