package com.raldefen.realfire.ui.editor.objecteditor;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectDocService {
	private static final Logger logger = LoggerFactory.getLogger(ObjectDocService.class);

	/**
	 * Shared instance used by callers; the private constructor keeps other code from creating
	 * more.
	 */
	public static ObjectDocService instance = new ObjectDocService();

	/**
	 * Null until the first initDocsVersion call, then kept for every later lookup.
	 */
	private String version;
	private WorkspaceManager workspace = WorkspaceManager.instance;
	/**
	 * Each pair holds a view URL pattern on the left, for opening in a browser, and a content URL
	 * pattern on the right, which returns JSON with a "content" field; ${object},
	 * ${objectLowerCase} and ${version} are filled by Dtils.replaceVars. Order matters, because
	 * getDocsUrl stops at the first pattern that answers. The Apex Metadata entry has an empty
	 * view pattern and uses ${object} in its original case, so a match there yields a null view
	 * URL.
	 */
	private List<Pair<String, String>> urlFormats = Dtils.listOf(
			new Pair<>("https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_objects_${objectLowerCase}.htm", // View
					"https://developer.salesforce.com/docs/get_document_content/api/sforce_api_objects_${objectLowerCase}.htm/en-us/${version}"), // Content
			new Pair<>("https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/${objectLowerCase}.htm", // View
					"https://developer.salesforce.com/docs/get_document_content/api/${objectLowerCase}.htm/en-us/${version}"), // Content
			new Pair<>(
					"https://developer.salesforce.com/docs/atlas.en-us.api_meta.meta/api_meta/meta_${objectLowerCase}.htm", // View
					"https://developer.salesforce.com/docs/get_document_content/api_meta/meta_${objectLowerCase}.htm/en-us/${version}"), // Content
			// For Tooling objects
			new Pair<>(
					"https://developer.salesforce.com/docs/atlas.en-us.api_tooling.meta/api_tooling/tooling_api_objects_${objectLowerCase}.htm", // View
					"https://developer.salesforce.com/docs/get_document_content/api_tooling/tooling_api_objects_${objectLowerCase}.htm/en-us/${version}"), // Content
			new Pair<>("",
					"https://developer.salesforce.com/docs/get_document_content/apexcode/apex_class_Metadata_${object}.htm/en-us/${version}"), // Content
			new Pair<>(
					"https://developer.salesforce.com/docs/atlas.en-us.platform_events.meta/platform_events/sforce_api_objects_${objectLowerCase}.htm", // View
					"https://developer.salesforce.com/docs/get_document_content/platform_events/sforce_api_objects_${objectLowerCase}.htm/en-us/${version}") // Content
	);
	/**
	 * Light-theme page shell whose ${body} receives the fetched content or the fallback message;
	 * the base href makes relative links and images in that content resolve against the docs host.
	 */
	private String docsTemplate = "<!DOCTYPE html> " //
			+ "<html lang=\"en\"> " //
			+ "<head> " //
			+ "<base href=\"https://developer.salesforce.com/\" /> " //
			+ "<meta charset=\"UTF-8\" /> " //
			+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" /> " //
			+ "<title>Salesforce Object Docs</title> " //
			+ "<style> " //
			+ ".box.message.info, .box.message.confirm, .box.message.warn, .box.message.guidedTour, .box.message.alert, .btb.callout.box.guidedTour " //
			+ "{ " //
			+ "padding: 8px 35px 8px 14px; " //
			+ "margin-bottom: 23px; " //
			+ "text-shadow: 0 1px 0 rgba(255, 255, 255, 0.5); " //
			+ "background-color: #fcf8e3; " //
			+ "border: 1px solid #fbeed5; " //
			+ "-webkit-border-radius: 4px; " //
			+ "-moz-border-radius: 4px; " //
			+ "border-radius: 4px; " //
			+ "color: #c09853; " //
			+ "padding-top: 14px; " //
			+ "padding-bottom: 14px; " //
			+ "overflow: hidden; " //
			+ "*overflow: visible; " //
			+ "zoom: 1; " //
			+ "margin-top: 15px; " //
			+ "} " //
			+ "li.li { padding: 3px 0;} " //
			+ "* { line-height: 23px; font-family: \"Trebuchet MS\", \"Lucida Sans Unicode\", \"Lucida Grande\", \"Lucida Sans\", Arial, sans-serif; color: #444; } " //
			+ "table { border-spacing: 1; border-collapse: collapse; background: white; border-radius: 2px; overflow: hidden; width: 100%; margin: 0 auto; position: relative; } " //
			+ "table * { position: relative; } " //
			+ "table th { background-color: #eee; } " //
			+ "table tr, table th, table td { border: #ccc solid 1px; } " //
			+ "table td, table th { padding: 8px; } " //
			+ "table tbody tr { height: 50px; } " //
			+ "table tbody tr:last-child { border: 0; } " //
			+ "table td, table th { text-align: left; } " //
			+ "table td.l, table th.l { text-align: right; } " //
			+ "table td.c, table th.c { text-align: center; } " //
			+ "table td.r, table th.r { text-align: center; } " //
			+ ".table100-head th { line-height: 1.2; font-weight: unset; } " //
			+ "tbody tr { line-height: 1.2; font-weight: unset; } " //
			+ "tbody tr:hover {background-color: #f9f9f9; cursor: pointer; } " //
			+ "dd.dd { padding-top: 3px; padding-bottom: 15px; margin-left: 25px; } " //
			+ "h4 { margin-top: 10px; margin-bottom: 10px; } " //
			+ "</style> " //
			+ "</head> " //
			+ "<body> " //
			+ "${body} " //
			+ "</body> " //
			+ "</html>";
	/**
	 * Dark-theme variant of the same shell, chosen whenever Utils.isDarkTheme() is true.
	 */
	private String docsTemplateDark = "<!DOCTYPE html> " //
			+ "<html lang=\"en\"> " //
			+ "<head> " //
			+ "<base href=\"https://developer.salesforce.com/\" /> " //
			+ "<meta charset=\"UTF-8\" /> " //
			+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" /> " //
			+ "<title>Salesforce Object Docs</title> " //
			+ "    <style> " //
			+ "html, body {background-color: #2f2f2f; } " //
			+ "pre, pre * {font-family: monospace;} " //
			+ "li, li span, pre, h4, dt, dd, td, th, code, samp, p, span, div, a, h1, h2, h3 {color: #eeeeee; } " //
			+ ".box.message.info, .box.message.confirm, .box.message.warn, .box.message.guidedTour, .box.message.alert, .btb.callout.box.guidedTour " //
			+ "{padding: 8px 35px 8px 14px; margin-bottom: 23px; text-shadow: 0 1px 0 rgba(255, 255, 255, 0.5); background-color: #5f5f5f; border: 1px solid #fbeed5; -webkit-border-radius: 4px; -moz-border-radius: 4px; border-radius: 4px; color: #c09853; padding-top: 14px; padding-bottom: 14px; overflow: hidden; *overflow: visible; zoom: 1; margin-top: 15px; } " //
			+ "li.li {padding: 3px 0; } " //
			+ "* {line-height: 23px; font-family: 'Trebuchet MS', 'Lucida Sans Unicode', 'Lucida Grande', 'Lucida Sans', Arial, sans-serif; color: #444; } " //
			+ "table {border-spacing: 1; border-collapse: collapse; background: #2f2f2f; border-radius: 2px; overflow: hidden; width: 100%; margin: 0 auto; position: relative; } " //
			+ "table * {position: relative; } " //
			+ "table th {background-color: #2f2f2f; } " //
			+ "table tr, table th, table td {border: #ccc solid 1px; } " //
			+ "table td, table th {padding: 8px; } " //
			+ "table tbody tr {height: 50px; } " //
			+ "table tbody tr:last-child {border: 0; } " //
			+ "table td, table th {text-align: left; } " //
			+ "table td.l, table th.l {text-align: right; } " //
			+ "table td.c, table th.c {text-align: center; } " //
			+ "table td.r, table th.r {text-align: center; } " //
			+ ".table100-head th {line-height: 1.2; font-weight: unset; } " //
			+ "tbody tr {line-height: 1.2; font-weight: unset; } " //
			+ "tbody tr:hover {background-color: #4f4f4f; cursor: pointer; } " //
			+ "dd.dd {padding-top: 3px; padding-bottom: 15px; margin-left: 25px; } " //
			+ "h4 {margin-top: 10px; margin-bottom: 10px; } " //
			+ "</style> " //
			+ "</head> " //
			+ "<body> " //
			+ "${body} " //
			+ "</body> " //
			+ "</html>";

	/**
	 * Keyed by object name, with ".dark" appended in dark theme so each theme keeps its own entry;
	 * case-insensitive, so "Account" and "account" share one entry.
	 */
	private Map<String, Pair<String, String>> docsCache = Dtils.newMapIgnoreCase();

	private ObjectDocService() {
	}

	/**
	 * Reads the docs landing page once and takes the text between the last "<meta content='" and
	 * the "' name='docs_version'>" marker.
	 */
	private void initDocsVersion() {
		if (version == null) {
			String content = RestClient.instance.getText("https://developer.salesforce.com/docs/");
			version = StringUtils.substringBefore(content, "' name='docs_version'>");
			version = StringUtils.substringAfterLast(version, "<meta content='");
			// Any result that is not exactly five characters long is replaced by AppInfo.VERSION.
			if (version.length() != 5) {
				version = AppInfo.VERSION;
			}
		}
	}

	/**
	 * When force is true the cache is not read, but the fresh result still replaces the cached
	 * entry.
	 */
	public Pair<String, String> getDocsUrl(String sobjName, boolean force, IProgressMonitor monitor) {
		// For example, "Account" in dark theme gives the key "Account.dark".
		String cacheKey = Utils.isDarkTheme() ? sobjName + ".dark" : sobjName;
		if (!force && docsCache.containsKey(cacheKey)) {
			return docsCache.get(cacheKey);
		}
		String sobjNameL = sobjName.toLowerCase();

		initDocsVersion();
		String viewFile = null;
		String content = null;
		// For "Account" this gives object "Account" and objectLowerCase "account"; the version
		// comes from initDocsVersion, which must run first.
		Map<String, Object> vars = Dtils.mapOf("object", sobjName, "objectLowerCase", sobjNameL, "version", version);
		// Names containing "__" skip every request, so content stays null and the page shows the
		// fallback message.
		if (!sobjName.contains("__")) { // Do not search for the files if custom object
			for (Pair<String, String> p : urlFormats) {
				String url = Dtils.replaceVars(p.getRight(), vars);
				// A request or JSON parse that throws is logged, and the loop moves on to the next
				// pattern.
				try {
					String response = RestClient.instance.getText(url);
					if (Dtils.isBlank(response)) {
						continue;
					}
					Map<String, Object> resp = JsonMapper.INSTANCE.toObject(response);
					content = TypeUtils.toString(resp.get("content"));
					// A blank view pattern gives a null view URL, which the widget uses to disable
					// its external-browser button.
					viewFile = Dtils.isBlank(p.getLeft()) ? null : Dtils.replaceVars(p.getLeft(), vars);
					// The first non-blank response ends the search even if its content turns out
					// blank; in that case the fallback message is shown and later patterns are not
					// tried.
					break;
				} catch (Exception e) {
					logger.error("Error loading the object docs from url " + url, e);
				}
			}
		}
		String contentHtml = Dtils.replaceVar(
				Utils.isDarkTheme() ? docsTemplateDark : docsTemplate,
				"body",
				Dtils.firstNotBlank(content, "Documentation not available for object " + sobjName));

		// For example, "Account" in dark theme is written to the temp dir as
		// object-docs/account-dark.html; lowercasing makes case variants share a file, and the
		// suffix keeps the two themes apart.
		String docsFile = workspace.getTempDir() + "/object-docs/" + sobjNameL + (Utils.isDarkTheme() ? "-dark" : "")
				+ ".html";
		Dtils.writeFile(docsFile, contentHtml);
		Pair<String, String> URLs = new Pair<>(viewFile, "file://" + docsFile);
		docsCache.put(cacheKey, URLs);
		return URLs;
	}
}
