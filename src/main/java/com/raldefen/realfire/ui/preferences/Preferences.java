/*
 * Keeps the application's user settings in a JFace IPreferenceStore and exposes them as static
 * typed getters and setters. A static initializer registers defaults once, when the class loads.
 * The accessors then fetch the store through getPreferenceStore and read or write a value under a
 * dotted key. They convert it between stored text and a typed form: plain strings, ints and
 * booleans, comma-separated lists, "R,G,B" colors, enum names, or JSON objects mapped by
 * JsonMapper. Most getters fall back to a constant or a fresh instance when a value is missing or
 * cannot be parsed. Two static caches are shared across calls: SWT colors keyed by their RGB text,
 * and the explorer search settings.
 */
package com.raldefen.realfire.ui.preferences;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadNotifications;
import com.raldefen.realfire.internal.common.widgets.objectpicker.FieldFilterOptions;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerFilter;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.RecordPreviewFieldsType;
import com.raldefen.realfire.internal.deployments.model.MetadataComponentsOptions;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.metadatacomponents.model.MetadataFilters;
import com.raldefen.realfire.internal.openresource.model.OpenResourceSettings;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObjectFilters;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerSearchSettings;
import com.raldefen.realfire.internal.view.soqlresult.model.ViewDataType;
import com.raldefen.realfire.ui.Activator;
import com.raldefen.realfire.ui.editor.apexeditor.ApexEditorOptions;
import com.raldefen.realfire.ui.editor.apexeditor.ApexExecutionConsoleLogType;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;
import com.raldefen.realfire.ui.preferences.model.FieldsFilterType;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

import java.io.File;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members; the key constants double as the names other code passes to the
 * generic get and set helpers below.
 */
public class Preferences {
	/**
	 * Used only by getInt, to log a failed integer lookup before it falls back to the caller's
	 * default.
	 */
	private static final Logger logger = LoggerFactory.getLogger(Preferences.class.getName());

	public static final String APEXEDITOR_CLEARCONSOLE_BEFORE_RUN = "apexEditor.clearConsoleBeforeRun";
	private static final boolean APEXEDITOR_CLEARCONSOLE_BEFORE_RUN_DEFAULT = true;

	public static final String APEXEDITOR_CONSOLE_LOG_TYPE = "apexEditor.consoleLogType";
	private static final String APEXEDITOR_CONSOLE_LOG_TYPE_DEFAULT = "user_debug";

	public static final String DIFF_EDITOR_TYPE = "diff.editor";
	public static final String DIFF_EDITOR_TYPE_DEFAULT = "default";

	public static final String EXIT_CONFIRMATION = "general.exitConfirmation";
	public static final String SOQL_FORMAT_DATES = "soql.formatDateDatetimes";
	public static final boolean SOQL_FORMAT_DATES_DEFAULT = true;

	public static final String TIMEZONE_ID = "datetime.timezoneId";
	public static final String DATETIME_FORMAT = "datetime.datetimeFormat";
	private static final String DATETIME_FORMAT_DEFAULT = "MMM d yyyy hh:mm:ss a z";
	public static final String DATE_FORMAT = "datetime.dateFormat";
	private static final String DATE_FORMAT_DEFAULT = "MMM d yyyy";
	public static final String SOQL_NULL_STRING = "soql.nullString";
	private static final String SOQL_NULL_STRING_DEFAULT = "<null>";

	public static final String NOTIFICATION_DEFAULT_EMAILS = "notification.defaultEmails";
	public static final String NOTIFICATIONS_DEFAULT_SLACK_URL = "notification.defaultSlackUrl";

	public static final String SOQL_NULL_COLOR = "soqlDatagrid.nullColor";
	/**
	 * Stored as "red,green,blue" text; getPreferenceColor splits it on commas into the three SWT
	 * color components.
	 */
	private final static String SOQL_NULL_COLOR_DEFAULT = "229,229,229"; // #e5e5e5;

	public static final String SOQL_SHOW_FIELD_INFO = "soqlDatagrid.showFieldInfo";
	private final static boolean SOQL_SHOW_FIELD_INFO_DEFAULT = false;
	
	public static final String SOQL_SHOW_CHILD_RECORDS = "soqlDatagrid.showChildRecords";
	private final static boolean SOQL_SHOW_CHILD_RECORDS_DEFAULT = true;
	
	public static final String SOQL_GRID_FONT = "soql.gridFont";

	public static final String NETWORK_PROXY_DETECTION = "network.proxyDetection";
	public static final String NETWORK_PROXY_DETECTION_AUTO = "network.proxyDetectionAuto";
	public static final String NETWORK_PROXY_DETECTION_MANUAL = "network.proxyDetectionManual";
	public static final String NETWORK_PROXY_HOST = "network.proxyHost";
	public static final String NETWORK_PROXY_PORT = "network.proxyPort";
	public static final String NETWORK_PROXY_USERNAME = "network.proxyUsername";
	public static final String NETWORK_PROXY_PASSWORD = "network.proxyPassword";
	
	public static final String NETWORK_IGNORE_CERT_ERRORS = "network.ignoreCertErrors";
	public static final boolean NETWORK_IGNORE_CERT_ERRORS_DEFAULT = false;

	public static final String EXPLORER_OBJECT_FILTERS = "explorer.objectFilters";
	public static final String EXPLORER_METADATA_FILTERS = "explorer.metadataFilters";

	/**
	 * Holds ExplorerSearchSettings as JSON; reads go through the searchSettings cache below.
	 */
	public static final String Explorer_SearchSettings = "explorer.searchSettings";
	public static final String Explorer_StatsStyle = "explorer.statsStyle";
	public static final String Explorer_LabelStyle = "explorer.labelStyle";
	public static final String SHIOW_STATS = "explorer.showStats";
	public static final String SHIOW_CONNECTION_COLOR = "explorer.showConnectionColor";
	public static final String EXPLORER_LINK_EDITOR = "explorer.linkEditorEnabled";

	public static final String OBJECTEDITOR_SELECTED_TAB = "objectDetails.selectedTab";
	
	public static final String RecordPreviewFields = "recordPreview.fields";
	public static final String SearchDataFields = "searchData.fields";
	
	public static final String CONNECTION_TIMEOUT_SECS = "network.connectionTimeout";
	private static final int CONNECTION_TIMEOUT_SECS_DEFAULT = 60;
	public static final String SFDC_WRITE_BATCH_SIZE = "queryEditor.writeBatchSize";
	public static final String SFDC_WRITE_THREADS = "queryEditor.writeThreads";
	private static final int SFDC_WRITE_BATCH_SIZE_DEFAULT = 200;
	private static final int SFDC_WRITE_THREADS_DEFAULT = 2;

	public static final String QUERY_EDITOR_QUERY_OPTIONS = "queryEditor.queryOptions";
	public static final String APEX_EDITOR_QUERY_OPTIONS = "apexEditor.options";
	
	public static final String OBJECT_VIEW_DATA_FIELDS_TYPE = "objectDetails.viewDataPreviewFieldsType";
	public static final String OBJECT_VIEW_DATA_PREVIEW_LIMIT = "objectDetails.viewDataPreviewLimit";
	public static final String OBJECT_VIEW_DATA_INCLUDE_DELETED = "objectDetails.viewDataIncludeDeleted";
	public static final String OBJECT_CACHE_PERIOD = "objectDetails.cachePeriod";
	
	/**
	 * Must be one of the period names matched in getObjectCacheRefreshTime; any other text takes
	 * that switch's seven-day branch.
	 */
	private static final String OBJECT_CACHE_PERIOD_DEFAULT = "per_week";

	public static final String READ_TIMEOUT_SECS = "network.readTimeout";
	private static final int READ_TIMEOUT_SECS_DEFAULT = 999;
	
	public static final String RECENT_FILES_COUNT = "general.recentFilesCount";
	private static final int RECENT_FILES_COUNT_DEFAULT = 1000;
	
	public static final String FILTER_BG_COLOR = "general.treeFilterBgColor";
	/**
	 * Same "red,green,blue" format as SOQL_NULL_COLOR_DEFAULT, parsed by getPreferenceColor.
	 */
	private static final String FILTER_BG_COLOR_DEFAULT = "255,253,236";
	
	public static final String UPDATES_AUTO_DOWNLOAD_UPDATES = "updates.autoDownloadUpdates";
	public static final String UPDATES_MANUALLY_INSTALL_UPDATES = "updates.manuallyInstallUpdates";

	/**
	 * Colors created by getPreferenceColor, keyed by the RGB text rather than the preference key,
	 * so two preferences holding the same text share one Color instance for the life of the class.
	 */
	private static Map<String, Color> preferenceColors = new HashMap<>();;
	
	public static final String META_NONPROD_THREADS = "general.threadsNonProd";
	private static final int META_NONPROD_THREADS_DEFAULT = 15;
	public static final String META_PROD_THREADS = "general.threadsProd";
	private static final int META_PROD_THREADS_DEFAULT = 5;
	
	public static final String DEBUG_LOG_STREAMING_INTERVAL = "debugLog.streamingRefreshInterval";
	private static final int DEBUG_LOG_STREAMING_INTERVAL_DEFAULT = 10000;	
	
	public static final String TextEditorPath = "general.textEditorPath";
	public static final String DefaultFileOpenDir = "general.defaultFileOpenDir";
	public static final String DefaultFileSaveDir = "general.defaultFileSaveDir";
	public static final String LastFileDir = "general.lastFileDir";
	
	public static final String MessagePopupCloseDelaySecs = "general.messagePopup.closeDelaySecs";
	private static final int MessagePopupCloseDelaySecsDefault = 10;
	
	public static final String CONN_COLOR_SIZE = "conn.connColorSize";
	private static final int CONN_COLOR_SIZE_DEFAULT = 3;
	
	private static final String PREF_SPLIT_RANGE_OPTIONS = "query.splitRangeOptions";	
	/**
	 * In-memory copy of the explorer search settings: loaded lazily by getExplorerSearchSettings
	 * and replaced by setExplorerSearchSettings.
	 */
	private static ExplorerSearchSettings searchSettings;
	
	private static final String PREF_OBJECT_PICKER_SETTINGS = "object.objectPickerSettings";
	private static final String PREF_OBJECTS_WIDGET_FILTER = "objectsWidget.filter";
	private static final String PREF_OBJECTS_SEARCH_FILTER = "objectsSearch.filter";
	private static final String PREF_FIELDS_WIDGET_FILTER = "fieldsWidget.filter";
	private static final String PREF_OPEN_RESOURCE_SETTINGS = "openResourceDialog.settings";
	static {

		// setDefault only defines the value the store reports when nothing is stored, so these
		// lines never overwrite a user's saved choice. Keys given no default here read as false, 0
		// or an empty string from a JFace store.
		IPreferenceStore store = Preferences.getPreferenceStore();

		store.setDefault(EXIT_CONFIRMATION, true);

		store.setDefault(Preferences.CONNECTION_TIMEOUT_SECS, CONNECTION_TIMEOUT_SECS_DEFAULT);
		store.setDefault(Preferences.READ_TIMEOUT_SECS, READ_TIMEOUT_SECS_DEFAULT);

		store.setDefault(Preferences.SFDC_WRITE_BATCH_SIZE, SFDC_WRITE_BATCH_SIZE_DEFAULT);
		store.setDefault(Preferences.SFDC_WRITE_THREADS, SFDC_WRITE_THREADS_DEFAULT);

		store.setDefault(Preferences.OBJECT_CACHE_PERIOD, OBJECT_CACHE_PERIOD_DEFAULT);

		// The timezone default is the JVM's zone at class-load time, not a fixed constant.
		store.setDefault(Preferences.TIMEZONE_ID, ZoneId.systemDefault().toString());

		store.setDefault(Preferences.DATE_FORMAT, DATE_FORMAT_DEFAULT);
		store.setDefault(Preferences.DATETIME_FORMAT, DATETIME_FORMAT_DEFAULT);

		// Apex Editor
		store.setDefault(Preferences.APEXEDITOR_CLEARCONSOLE_BEFORE_RUN, APEXEDITOR_CLEARCONSOLE_BEFORE_RUN_DEFAULT);
		store.setDefault(Preferences.APEXEDITOR_CONSOLE_LOG_TYPE, APEXEDITOR_CONSOLE_LOG_TYPE_DEFAULT);

		// SOQL
		store.setDefault(Preferences.SOQL_FORMAT_DATES, SOQL_FORMAT_DATES_DEFAULT);
		store.setDefault(Preferences.SOQL_SHOW_FIELD_INFO, SOQL_SHOW_FIELD_INFO_DEFAULT);
		store.setDefault(Preferences.SOQL_SHOW_CHILD_RECORDS, SOQL_SHOW_CHILD_RECORDS_DEFAULT);
		store.setDefault(Preferences.SOQL_NULL_STRING, SOQL_NULL_STRING_DEFAULT);
		store.setDefault(Preferences.SOQL_NULL_COLOR, SOQL_NULL_COLOR_DEFAULT);

		store.setDefault(Preferences.RECENT_FILES_COUNT, RECENT_FILES_COUNT_DEFAULT);

		// Proxy
		store.setDefault(Preferences.NETWORK_PROXY_DETECTION, Preferences.NETWORK_PROXY_DETECTION_AUTO);
		store.setDefault(Preferences.NETWORK_IGNORE_CERT_ERRORS, NETWORK_IGNORE_CERT_ERRORS_DEFAULT);

		// Misc
		store.setDefault(Preferences.FILTER_BG_COLOR, FILTER_BG_COLOR_DEFAULT);
		store.setDefault("Console.limitConsoleOutput", false);

		store.setDefault(Preferences.EXPLORER_OBJECT_FILTERS, "");
		store.setDefault(Preferences.SHIOW_STATS, true);
		store.setDefault(Preferences.SHIOW_CONNECTION_COLOR, true);

		store.setDefault(Preferences.UPDATES_AUTO_DOWNLOAD_UPDATES, false);
		store.setDefault(Preferences.UPDATES_MANUALLY_INSTALL_UPDATES, false);

		store.setDefault(Preferences.NOTIFICATION_DEFAULT_EMAILS, "");
		store.setDefault(Preferences.NOTIFICATIONS_DEFAULT_SLACK_URL, "");
		
		store.setDefault(Preferences.META_NONPROD_THREADS, META_NONPROD_THREADS_DEFAULT);
		store.setDefault(Preferences.META_PROD_THREADS, META_PROD_THREADS_DEFAULT);
		store.setDefault(Preferences.DEBUG_LOG_STREAMING_INTERVAL, DEBUG_LOG_STREAMING_INTERVAL_DEFAULT);
		
		store.setDefault(Preferences.MessagePopupCloseDelaySecs, MessagePopupCloseDelaySecsDefault);
		
		store.setDefault(Preferences.DIFF_EDITOR_TYPE, DIFF_EDITOR_TYPE_DEFAULT);
		store.setDefault(Preferences.CONN_COLOR_SIZE, CONN_COLOR_SIZE_DEFAULT);
	}

	/**
	 * Without an Activator instance, each call gets a brand-new, empty PreferenceStore. Defaults
	 * set in the static block and values written by a setter are then not seen by the next call,
	 * and getters fall through to their fallbacks.
	 */
	public static IPreferenceStore getPreferenceStore() {
		if (Activator.getDefault() == null)
			return new PreferenceStore();
		else
			return Activator.getDefault().getPreferenceStore();
	}

	public static boolean getBoolean(String prefKey) {
		return getPreferenceStore().getBoolean(prefKey);
	}

	/**
	 * Wraps the lookup in Dtils.tryOf so defaultVal stands in when reading the store throws. When
	 * the key is simply absent, the store's own default is returned instead.
	 */
	public static boolean getBoolean(String prefKey, boolean defaultVal) {
		return Dtils.tryOf(() -> getPreferenceStore().getBoolean(prefKey)).orElse(defaultVal);
	}

	/**
	 * The min and max bounds go to Dtils.getInt along with the value. Any exception, including one
	 * from that call, is logged and answered with defaultVal. The store's getInt yields a
	 * primitive, which is 0 for an absent key that has no registered default.
	 */
	public static int getInt(String prefName, Integer defaultVal, Integer min, Integer max) {

		try {

			int val = getPreferenceStore().getInt(prefName);
			return Dtils.getInt(Dtils.firstNotNull(val, defaultVal), min, max);
		} catch (Exception e) {
			logger.warn("Exception while getting integer val for key " + prefName, e);
		}

		return defaultVal;
	}

	/**
	 * The raw store text is passed through Dtils.nullIfEmpty, so callers can test the result
	 * against null.
	 */
	public static String getString(String prefName) {

		String val = getPreferenceStore().getString(prefName);
		return Dtils.nullIfEmpty(val);

	}

	/**
	 * When the stored text is empty or blank, defaultVal is returned instead, as selected by
	 * Dtils.firstNotBlank.
	 */
	public static String getString(String prefName, String defaultVal) {
		String val = getPreferenceStore().getString(prefName);
		val = Dtils.firstNotBlank(Dtils.nullIfEmpty(val), defaultVal);
		return val;
	}

	/**
	 * A blank value or JSON that fails to parse both yield a fresh instance of valueType, so
	 * callers get an object, not null. The orElse argument is evaluated before the call, so one
	 * throwaway instance is built even when parsing succeeds.
	 */
	public static <T> T getJson(String prefName, Class<T> valueType) {
		String val = getPreferenceStore().getString(prefName);
		if (Dtils.isBlank(val))
			return Dtils.newInstance(valueType);

		// fromJson may also throw, and tryOf routes that failure to the fresh-instance fallback.
		return Dtils.tryOf(() -> fromJson(val, valueType)).orElse(Dtils.newInstance(valueType));
	}

	public static void setString(String prefName, String val) {

		// null is stored as an empty string through Dtils.emptyIfNull; getString turns it back
		// into null on read.
		val = Dtils.emptyIfNull(val);
		getPreferenceStore().setValue(prefName, val);
	}

	public static void setInt(String prefName, int val) {
		getPreferenceStore().setValue(prefName, val);
	}

	public static void setJson(String prefName, JsonSerializable val) {
		// Serialized through JsonMapper.INSTANCE; passing null hands a null string to setValue.
		String json = val == null ? null : JsonMapper.INSTANCE.toJson(val);
		getPreferenceStore().setValue(prefName, json);
	}

	public static <T> void setList(String prefName, List<T> values) {
		getPreferenceStore().setValue(prefName, Dtils.toCsv(values));
	}

	/**
	 * filters.cleanup() mutates the caller's object before it is serialized, so the caller sees
	 * the cleaned state afterwards.
	 */
	public static void setExplorerObjectSettings(ExplorerObjectFilters filters) {
		filters.cleanup();
		setString(Preferences.EXPLORER_OBJECT_FILTERS, JsonMapper.INSTANCE.toJsonUnchecked(filters));
	}

	/**
	 * Any failure while reading or parsing yields an empty ExplorerObjectFilters rather than
	 * propagating. A blank value already maps to a new instance inside fromJson.
	 */
	public static ExplorerObjectFilters getExplorerObjectSettings() {

		try {
			return fromJson(getString(Preferences.EXPLORER_OBJECT_FILTERS), ExplorerObjectFilters.class);
		} catch (Exception ex) {
			return new ExplorerObjectFilters();
		}
	}

	/**
	 * The stored value is comma-separated text written by setList. Each element is converted with
	 * toObject, and an unset or blank value gives an empty, modifiable list.
	 */
	public static <T> List<T> getList(String prefName, Function<String, T> toObject) {
		String strval = getString(prefName);
		if (Dtils.isBlank(strval))
			return new ArrayList<>();

		return Dtils.fromCsv(strval).stream().map(toObject).collect(Collectors.toList());
	}

	public static List<String> getList(String prefName) {
		// Identity mapping, so each CSV element comes back as its raw string.
		return getList(prefName, val -> val);
	}

	public static void setBoolean(String prefName, boolean val) {
		getPreferenceStore().setValue(prefName, val);
	}

	public static boolean getExitConfirmation() {
		return Preferences.getBoolean(EXIT_CONFIRMATION);
	}

	public static void setExitConfirmation(boolean val) {
		Preferences.setBoolean(EXIT_CONFIRMATION, val);
	}

	/**
	 * The text "Default", in any case, and an unset or blank value both resolve to "Z".
	 * ZoneId.of("Z") gives UTC, so getZoneId never sees an empty id from here.
	 */
	public static String getTimezoneId() {
		String tzId = getString(TIMEZONE_ID);
		if ("Default".equalsIgnoreCase(tzId))
			tzId = "Z";

		return Dtils.firstNotBlank(tzId, "Z");
	}

	public static ZoneId getZoneId() {
		// ZoneId.of throws DateTimeException for an unrecognized id that was stored by hand.
		return ZoneId.of(getTimezoneId());
	}

	public static boolean isFormatDates() {
		return getBoolean(SOQL_FORMAT_DATES);
	}

	public static void setAutoDownloadUpdates(boolean val) {
		setBoolean(UPDATES_AUTO_DOWNLOAD_UPDATES, val);
	}

	/**
	 * Returns if the updates should be automatically downloaded.
	 *
	 * @return if updates should be automatically downloaded.
	 */
	public static boolean isAutoDownloadUpdates() {
		return getBoolean(UPDATES_AUTO_DOWNLOAD_UPDATES);
	}

	public static boolean isManuallyInstallUpdates() {
		return getBoolean(UPDATES_MANUALLY_INSTALL_UPDATES);
	}

	public static String getDateFormat() {
		return getString(DATE_FORMAT);
	}
	
	public static String getNotificationDefaultEmails() {
		return getString(NOTIFICATION_DEFAULT_EMAILS);
	}
	
	public static String getNotificationsDefaultSlackUrl() {
		return getString(NOTIFICATIONS_DEFAULT_SLACK_URL);
	}

	/**
	 * The hard-coded fallback pattern is used only when the stored and default values are blank.
	 * It differs from DATETIME_FORMAT_DEFAULT by the leading "EEE" day name and single-digit "h".
	 */
	public static String getDatetimeFormat() {
		String val = getString(DATETIME_FORMAT);
		return Dtils.firstNotBlank(val, "EEE MMM d yyyy h:mm:ss a z");
	}

	public static String getSoqlNullString() {

		return getString(SOQL_NULL_STRING);

	}

	public static String getProxyHost() {
		return Preferences.getString(Preferences.NETWORK_PROXY_HOST);
	}

	public static String getProxyPort() {
		return Preferences.getString(Preferences.NETWORK_PROXY_PORT);
	}

	public static String getProxyUsername() {
		return Preferences.getString(Preferences.NETWORK_PROXY_USERNAME);
	}

	public static String getProxyPassword() {
		return Preferences.getString(Preferences.NETWORK_PROXY_PASSWORD);
	}

	/**
	 * Read directly from the store, so the registered default of 1000 applies when unset and no
	 * bounds are enforced.
	 */
	public static int getRecentFilesCount() {
		return getPreferenceStore().getInt(RECENT_FILES_COUNT);
	}

	/**
	 * Falls back to the 60-second constant only if the store lookup throws; otherwise the
	 * registered default covers an unset key.
	 */
	public static int getConnectionTimeoutSecs() {

		try {
			return getPreferenceStore().getInt(CONNECTION_TIMEOUT_SECS);
		} catch (Exception e) {
			return CONNECTION_TIMEOUT_SECS_DEFAULT;
		}

	}

	public static int getQueryResultsWriteBatchSize() {

		try {
			return getPreferenceStore().getInt(SFDC_WRITE_BATCH_SIZE);
		} catch (Exception e) {
			return SFDC_WRITE_BATCH_SIZE_DEFAULT;
		}

	}

	public static int getQueryResultsWriteThreads() {
		try {
			return getPreferenceStore().getInt(SFDC_WRITE_THREADS);
		} catch (Exception e) {
			return SFDC_WRITE_THREADS_DEFAULT;
		}
	}

	/**
	 * Defaults to false through both the registered default and the catch branch.
	 */
	public static boolean isIgnoreCertErrors() {
		try {
			return getBoolean(NETWORK_IGNORE_CERT_ERRORS);
		} catch (Exception e) {
			return NETWORK_IGNORE_CERT_ERRORS_DEFAULT;
		}
	}


	/**
	 * The store already supplies the registered 999 default; the catch returns the same constant
	 * on any lookup exception.
	 */
	public static int getReadTimeoutSecs() {
		try {
			return getPreferenceStore().getInt(READ_TIMEOUT_SECS);
		} catch (Exception e) {
			return READ_TIMEOUT_SECS_DEFAULT;
		}
	}

	public static boolean isSoqlShowFieldInfo() {
		return getBoolean(SOQL_SHOW_FIELD_INFO, SOQL_SHOW_FIELD_INFO_DEFAULT);
	}

	public static boolean isSoqlShowChildRecords() {
		return getBoolean(SOQL_SHOW_CHILD_RECORDS, SOQL_SHOW_CHILD_RECORDS_DEFAULT);
	}
	
	public static void setSoqlShowChildRecords(boolean val) {
		setBoolean(SOQL_SHOW_CHILD_RECORDS, val);
	}

	public static Color getSoqlNullColor() {
		return getPreferenceColor(SOQL_NULL_COLOR);
	}

	public static Color getFilterBackgroundColor() {
		return getPreferenceColor(FILTER_BG_COLOR);
	}
	
	public static int getThreadsNonProd() {
		// Thread count for non-production orgs, handed to getInt with bounds 1 and 25; 15 serves
		// as the fallback.
		return Preferences.getInt(META_NONPROD_THREADS, META_NONPROD_THREADS_DEFAULT,1, 25);
	}
	
	public static int getThreadsProd() {
		return Preferences.getInt(META_PROD_THREADS, META_PROD_THREADS_DEFAULT,1, 25);
	}
	
	/**
	 * Bounds are 2000 and 300 * 1000 = 300000, in the same unit as the 10000 default.
	 */
	public static int getDebugLogStreamingRefreshInterval() {
		return Preferences.getInt(DEBUG_LOG_STREAMING_INTERVAL, DEBUG_LOG_STREAMING_INTERVAL_DEFAULT,2000, 300 * 1000);
	}

	/**
	 * Parses "r,g,b" text into an SWT Color, cached by that text. For example, "229,229,229"
	 * splits into three parts and becomes Color(229, 229, 229). Unset preferences return null.
	 */
	public static Color getPreferenceColor(String prefName) {

		String str = getString(prefName);
		if (str == null)
			return null;

		// The lookup is by the color text, so editing a preference to new RGB text creates a new
		// Color on the next call while the old one stays in the map.
		Color clr = preferenceColors.get(str);

		if (clr == null) {
			try {
				String[] crgb = str.split(",");
				// Display.getCurrent() is null off the UI thread, so this is meant to be called
				// from the SWT display thread. Fewer than three parts or a non-numeric part throws
				// here.
				clr = new Color(Display.getCurrent(), Integer.parseInt(crgb[0]), Integer.parseInt(crgb[1]),
						Integer.parseInt(crgb[2]));
				preferenceColors.put(str, clr);
			} catch (Exception e) {
				// On failure nothing is cached and null is returned, so the parse is retried on
				// each call.
				Utils.logError(e);
			}
		}

		return clr;
	}

	/**
	 * Auto is the answer unless the stored mode equals the manual constant, ignoring case. An
	 * unset or unrecognized mode therefore counts as automatic detection.
	 */
	public static boolean isProxyAutoDetect() {
		return !NETWORK_PROXY_DETECTION_MANUAL.equalsIgnoreCase(Preferences.getString(Preferences.NETWORK_PROXY_DETECTION));
	}

	public static void openNetworkPreferencesPage() {

		// Opens the preference dialog directly on the page with this id, parented to the active
		// workbench window's shell. This needs an active window, and getActiveWorkbenchWindow()
		// returns null when there is none.
		PreferenceDialog pref = PreferencesUtil.createPreferenceDialogOn(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				"com.raldefen.realfire.ui.preferences.NetworkPreferencePage", null, null);
		// createPreferenceDialogOn can return null, in which case nothing is shown.
		if (pref != null)
			pref.open();

	}

	/**
	 * Turns the cache period name into a cutoff instant relative to now. For example, "per_month"
	 * gives now minus 30 days, while "per_session" and "per_day" both give one day back. Any
	 * unrecognized name falls into the same seven-day branch as "per_week".
	 */
	public static ZonedDateTime getObjectCacheRefreshTime() {

		String period = getObjectCachePeriod();

		switch (period) {
		case "per_session":
			return ZonedDateTime.now().minusDays(1);
		case "per_day":
			return ZonedDateTime.now().minusDays(1);
		case "per_week":
			return ZonedDateTime.now().minusDays(7);
		case "per_month":
			return ZonedDateTime.now().minusDays(30);
		default:
			return ZonedDateTime.now().minusDays(7);
		}

	}

	/**
	 * The catch returns "per_week" only when the lookup throws; an unset key already reads the
	 * registered "per_week" default.
	 */
	public static String getObjectCachePeriod() {
		try {
			return getString(Preferences.OBJECT_CACHE_PERIOD);
		} catch (Exception e) {
			return OBJECT_CACHE_PERIOD_DEFAULT;
		}

	}

	/**
	 * The streaming, default and looper log levels are each stored as JSON under their own fixed
	 * key and loaded through getDebugLogLevels.
	 */
	public static DebugLogLevels getStreamingDebugLogLevels() {
		return getDebugLogLevels("apex.debugLogLevels.streaming");
	}

	public static void setStreamingDebugLogLevels(DebugLogLevels levels) {
		setJson("apex.debugLogLevels.streaming", levels);
	}

	public static DebugLogLevels getDefaultDebugLogLevels() {
		return getDebugLogLevels("apex.debugLogLevels.default");
	}

	public static void setDefaultDebugLogLevels(DebugLogLevels levels) {
		setJson("apex.debugLogLevels.default", levels);
	}

	public static DebugLogLevels getLooperDebugLogLevels() {
		return getDebugLogLevels("apexlooper.debugLogLevels");
	}

	public static void setLooperDebugLogLevels(DebugLogLevels levels) {
		setJson("apexlooper.debugLogLevels", levels);
	}

	/**
	 * getJson never returns null, and initMissing is run on every loaded object before it is
	 * handed out, whether it came from stored JSON or is fresh.
	 */
	private static DebugLogLevels getDebugLogLevels(String prefKey) {
		DebugLogLevels levels = Preferences.getJson(prefKey, DebugLogLevels.class);

		levels.initMissing();

		return levels;
	}

	public static String getTextEditor() {
		return Preferences.getString(TextEditorPath);
	}

	public static MetadataFilters getExplorerMetadataSettings() {
		return Preferences.getJson(Preferences.EXPLORER_METADATA_FILTERS, MetadataFilters.class);

	}

	public static void setExplorerMetadataSettings(MetadataFilters options) {
		Preferences.setJson(Preferences.EXPLORER_METADATA_FILTERS, options);
	}

	public static void setLastFileDir(String val) {
		setString(LastFileDir, val);
	}

	/**
	 * Tries the configured default open directory first, then the last used directory, then the
	 * user's home. Each candidate goes through getValidatedDir, so a stale or blank setting falls
	 * through to the next.
	 */
	public static String getFileOpenDir() {

		String path = getValidatedDir(Preferences.getString(DefaultFileOpenDir));
		if (path != null)
			return path;

		path = getValidatedDir(Preferences.getString(LastFileDir));
		if (path != null)
			return path;

		return System.getProperty("user.home");

	}

	/**
	 * Same fallback chain as getFileOpenDir, but starting from the configured save directory.
	 */
	public static String getFileSaveDir() {

		String path = getValidatedDir(Preferences.getString(DefaultFileSaveDir));
		if (path != null)
			return path;

		path = getValidatedDir(Preferences.getString(LastFileDir));
		if (path != null)
			return path;

		return System.getProperty("user.home");

	}

	/*
	 * Valid if user has entered a valid, existing file or dir name
	 */
	private static String getValidatedDir(String entryPath) {

		// Returns null for a blank or nonexistent path. An existing file is replaced by its parent
		// directory, for example "/tmp/out/a.csv" becomes "/tmp/out". A bare relative file name
		// such as "a.csv" has no parent, so it also yields null.
		String fPath = null;
		if (Dtils.isNotBlank(entryPath)) {
			File f = new File(entryPath);
			if (f.exists()) {
				if (f.isFile())
					fPath = f.getParent();
				else
					fPath = entryPath;
			}
		}

		return fPath;

	}

	/**
	 * The style is stored by its toString text, which getExplorerLabelStyle reads back with
	 * valueOf.
	 */
	public static void setObjectDisplayStyle(ExplorerView.LabelStyleType style) {
		setString(Explorer_LabelStyle, style.toString());
	}

	/**
	 * A blank value, or text that valueOf rejects, yields label_api.
	 */
	public static ExplorerView.LabelStyleType getExplorerLabelStyle() {

		try {
			String val = getString(Explorer_LabelStyle);
			if (Dtils.isBlank(val))
				return ExplorerView.LabelStyleType.label_api;

			return ExplorerView.LabelStyleType.valueOf(val);

		} catch (Exception e) {
			return ExplorerView.LabelStyleType.label_api;
		}
	}

	public static void setExplorerStatsStyle(ExplorerView.StatsStyleType style) {
		setString(Explorer_StatsStyle, style.toString());
	}

	/**
	 * Mirrors getExplorerLabelStyle but catches Throwable and falls back to longform.
	 */
	public static ExplorerView.StatsStyleType getExplorerStatsStyle() {

		try {
			String val = getString(Explorer_StatsStyle);
			if (Dtils.isBlank(val))
				return ExplorerView.StatsStyleType.longform;

			return ExplorerView.StatsStyleType.valueOf(val);

		} catch (Throwable t) {
			return ExplorerView.StatsStyleType.longform;
		}
	}

	/**
	 * Updates the cache and the store together, so later reads see the new object without parsing
	 * JSON again.
	 */
	public static void setExplorerSearchSettings(ExplorerSearchSettings settings) {
		searchSettings = settings;
		Preferences.setJson(Explorer_SearchSettings, settings);
	}

	/**
	 * Parsed from the store only on the first call. After that the cached object is returned, and
	 * only setExplorerSearchSettings refreshes it.
	 */
	public static ExplorerSearchSettings getExplorerSearchSettings() {

		if (searchSettings == null) {
			searchSettings = Preferences.getJson(Explorer_SearchSettings, ExplorerSearchSettings.class);
		}
		return searchSettings;
	}

	public static void setScriptExecutionOptions(ScriptExecutionOptions options) {
		setJson(QUERY_EDITOR_QUERY_OPTIONS, options);
	}

	/**
	 * On a free license the stored options are ignored and a new default instance is returned each
	 * time.
	 */
	public static ScriptExecutionOptions getScriptExecutionOptions() {

		if(LicenseFeatures.INSTANCE.isFree())
			return new ScriptExecutionOptions();
		
		return Preferences.getJson(QUERY_EDITOR_QUERY_OPTIONS,ScriptExecutionOptions.class);
	}
	
	public static void setApexOptions(ApexEditorOptions options) {
		setJson(APEX_EDITOR_QUERY_OPTIONS, options);
	}

	/**
	 * On a free license the shared ApexEditorOptions.DEFAULT object is returned rather than a new
	 * one, so every such caller receives the same instance.
	 */
	public static ApexEditorOptions getApexOptions() {

		if(LicenseFeatures.INSTANCE.isFree())
			return ApexEditorOptions.DEFAULT;
		
		return Preferences.getJson(APEX_EDITOR_QUERY_OPTIONS,ApexEditorOptions.class);
	}

	/**
	 * An unset key reaches valueOf as null and a stale name is unknown; both make valueOf throw,
	 * and orElse then supplies all_fields.
	 */
	public static RecordPreviewFieldsType getRecordPreviewFieldsType() {
		return Dtils.tryOf(() -> RecordPreviewFieldsType.valueOf(Preferences.getString(Preferences.RecordPreviewFields)))
				.orElse(RecordPreviewFieldsType.all_fields);
	}

	public static void setRecordPreviewFieldsType(RecordPreviewFieldsType type) {
		Preferences.setString(RecordPreviewFields, type.name());
	}

	/**
	 * Same pattern as getRecordPreviewFieldsType, but the fallback is preview_fields.
	 */
	public static RecordPreviewFieldsType getSearchDataFieldsType() {
		return Dtils.tryOf(() -> RecordPreviewFieldsType.valueOf(Preferences.getString(Preferences.SearchDataFields)))
				.orElse(RecordPreviewFieldsType.preview_fields);
	}

	public static void setSearchDataFieldsType(RecordPreviewFieldsType type) {
		Preferences.setString(SearchDataFields, type.name());
	}

	/**
	 * The int from getInt, with bounds 1 and 60 and fallback 10, is widened to long.
	 */
	public static long getMessagePopupCloseDelay() {
		return getInt(Preferences.MessagePopupCloseDelaySecs, Preferences.MessagePopupCloseDelaySecsDefault,1,60);
	}
	
	/**
	 * The stored value "default", in any case, is reported as "eclipse". Any other name is
	 * returned as stored.
	 */
	public static String getDiffEditor() {

		String val = getString(DIFF_EDITOR_TYPE, DIFF_EDITOR_TYPE_DEFAULT);
		if(val.equalsIgnoreCase(DIFF_EDITOR_TYPE_DEFAULT))
			val = "eclipse";
		
		return val;
	}

	public static boolean getApexEditorClearConsole() {
		return Preferences.getBoolean(APEXEDITOR_CLEARCONSOLE_BEFORE_RUN, APEXEDITOR_CLEARCONSOLE_BEFORE_RUN_DEFAULT);
	}
	
	public static ApexExecutionConsoleLogType getApexEditorConsoleLogType() {
		
		// The stored name, or "user_debug" when blank, goes to valueOf; a name valueOf rejects
		// also yields user_debug.
		return Dtils.tryOf(() -> ApexExecutionConsoleLogType.valueOf(Preferences.getString(Preferences.APEXEDITOR_CONSOLE_LOG_TYPE,APEXEDITOR_CONSOLE_LOG_TYPE_DEFAULT) )).orElse(ApexExecutionConsoleLogType.user_debug);
	}

	/**
	 * Blank input and a null mapping result both become a fresh instance. A parse exception from
	 * JsonMapper propagates to the caller, and getJson and getExplorerObjectSettings catch it.
	 */
	private static <T> T fromJson(String jsonStr, Class<T> valueType) {
		if (Dtils.isBlank(jsonStr))
			return Dtils.newInstance(valueType);

		T res = JsonMapper.INSTANCE.toObject(jsonStr, valueType);
		if (res == null)
			res = Dtils.newInstance(valueType);

		return res;
	}
	
	/**
	 * Builds a new DataloadNotifications on each call from the two stored defaults; either field
	 * may be null when its preference is empty.
	 */
	public static DataloadNotifications getNotificationSettings() {
		DataloadNotifications notification = new DataloadNotifications();
		notification.setEmails(getNotificationDefaultEmails());
		notification.setSlack_webhook_url(getNotificationsDefaultSlackUrl());
		return notification;
	}
	
	
	
	public static void setMetadataComponentsOptions(MetadataComponentsOptions options) {
		setJson("metadata.options", options);
	}

	public static MetadataComponentsOptions getMetadataComponentsOptions() {
		return getJson("metadata.options", MetadataComponentsOptions.class);
	}
	
	/**
	 * Stores split-range options as a ScriptExecutionOptions object under their own key, separate
	 * from QUERY_EDITOR_QUERY_OPTIONS.
	 */
	public static void setSplitRagneOptions(ScriptExecutionOptions options) {
		setJson(PREF_SPLIT_RANGE_OPTIONS, options);
	}

	public static ScriptExecutionOptions getSplitRagneOptions() {
		return getJson(PREF_SPLIT_RANGE_OPTIONS,ScriptExecutionOptions.class);
	}
	
	public static void setObjectPickerSettings(ObjectPickerFilter options) {
		setJson(PREF_OBJECT_PICKER_SETTINGS, options);
	}

	public static ObjectPickerFilter getObjectPickerSettings() {
		return getJson(PREF_OBJECT_PICKER_SETTINGS,ObjectPickerFilter.class);
	}
	
	public static void setObjectsWidgetFilter(ObjectPickerFilter options) {
		setJson(PREF_OBJECTS_WIDGET_FILTER, options);
	}

	public static ObjectPickerFilter getObjectsWidgetFilter() {
		return getJson(PREF_OBJECTS_WIDGET_FILTER,ObjectPickerFilter.class);
	}
	
	public static void setObjectsSearchFilter(ObjectPickerFilter options) {
		setJson(PREF_OBJECTS_SEARCH_FILTER, options);
	}

	public static ObjectPickerFilter getObjectsSearchFilter() {
		return getJson(PREF_OBJECTS_SEARCH_FILTER,ObjectPickerFilter.class);
	}
	
	public static void setFieldsWidgetFilter(FieldFilterOptions options) {
		setJson(PREF_FIELDS_WIDGET_FILTER, options);
	}

	public static FieldFilterOptions getFieldsWidgetFilter() {
		return getJson(PREF_FIELDS_WIDGET_FILTER,FieldFilterOptions.class);
	}
	
	public static void setViewDataFieldsType(FieldsFilterType type) {
		setEnum(OBJECT_VIEW_DATA_FIELDS_TYPE, type);

	}

	public static FieldsFilterType getViewDataFieldsType() {
		return getEnum(OBJECT_VIEW_DATA_FIELDS_TYPE,FieldsFilterType.class, FieldsFilterType.all);
	}
	
	public static void setViewDataPreviewLimit(int limit) {
		setInt(OBJECT_VIEW_DATA_PREVIEW_LIMIT, limit);

	}

	public static int getViewDataPreviewLimit() {
		// The fallback is 500 and the bounds are -1 and 5000. No default is registered for this
		// key, so an unset value reads as 0 from the store before the bounds are applied.
		return getInt(OBJECT_VIEW_DATA_PREVIEW_LIMIT, 500,-1,5000);
	}

	
	/**
	 * Stores name(), while getEnum matches on toString(); the two agree unless an enum overrides
	 * toString.
	 */
	private static void setEnum(String prefKey, Enum<?> type) {
		setString(prefKey, type.name());

	}

	/**
	 * Matches by substring rather than exact name. The first declared constant whose text appears
	 * anywhere in the stored value wins, so if one constant's name contains another's, declaration
	 * order decides. Blank, unmatched or failing lookups all return defaultType.
	 */
	private static <E extends Enum<E>> E getEnum(String prefKey,Class<E> enumClass, Enum<E> defaultType) {
		 try {
			 String val = getString(prefKey);
			 if(Dtils.isBlank(val))
				 return (E)defaultType;
			 
			 for(Enum<E> type : enumClass.getEnumConstants()) {
				 
				 if(val.contains(type.toString()))
					 return (E)type;
			 }
			 
			 return (E)defaultType;
			 
		 }catch(Throwable t) {
			 return (E)defaultType;
		 }
	}
	
	public static void setViewDataIncludeDeleted(boolean includeDeleted) {
		setBoolean(OBJECT_VIEW_DATA_INCLUDE_DELETED, includeDeleted);
	}
	
	public static boolean isViewDataIncludeDeleted() {
		return getBoolean(OBJECT_VIEW_DATA_INCLUDE_DELETED,false);
	}

	public static void setOpenResourceSettings(OpenResourceSettings options) {
		setJson(PREF_OPEN_RESOURCE_SETTINGS, options);
	}

	public static OpenResourceSettings getOpenResourceSettings() {
		return getJson(PREF_OPEN_RESOURCE_SETTINGS,OpenResourceSettings.class);
	}
	
	public static String getViewDataPreviewSoql(SalesforceConnection conn, String sobjName) {
		return getString(getViewDataPreviewSoqlKey(conn,sobjName));
	}
	
	public static void setViewDataPreviewSoql(SalesforceConnection conn, String sobjName,String soql) {
		setString(getViewDataPreviewSoqlKey(conn,sobjName),soql);
	}
	
	/**
	 * Keys are per connection and per object, both lowercased. For example, connection "Dev" and
	 * object "Account" give "objectDetails.viewDataPreviewSoql.dev-account", so names differing
	 * only in case share one entry.
	 */
	private static String getViewDataPreviewSoqlKey(SalesforceConnection conn, String sobjName) {
		return "objectDetails.viewDataPreviewSoql." + conn.getName().toLowerCase() + "-" + sobjName.toLowerCase();
	}

	public static ViewDataType getViewDataType(SalesforceConnection conn, String sobjName) {
		// Uses the substring matching of getEnum on the per-connection key; anything unmatched
		// becomes preview_records.
		return getEnum(getViewDataTypeKey(conn,sobjName),ViewDataType.class, ViewDataType.preview_records);
	}
	
	public static void setViewDataType(SalesforceConnection conn, String sobjName,ViewDataType type) {
		setEnum(getViewDataTypeKey(conn,sobjName),type);
	}
	
	/**
	 * Same lowercased "connection-object" suffix as the preview SOQL key, under its own prefix.
	 */
	private static String getViewDataTypeKey(SalesforceConnection conn, String sobjName) {
		return "objectDetails.viewDataType." + conn.getName().toLowerCase() + "-" + sobjName.toLowerCase();
	}
	
	public static void setViewDataSavedScript(SalesforceConnection conn, String sobjName, String script) {
		setString(getViewDataSavedScriptKey(conn, sobjName), script);
	}
	
	public static String getViewDataSavedScript(SalesforceConnection conn, String sobjName) {
		return getString(getViewDataSavedScriptKey(conn, sobjName));
	}
	
	/**
	 * Same key scheme as the other per-object view-data keys, under the saved-script prefix.
	 */
	private static String getViewDataSavedScriptKey(SalesforceConnection conn, String sobjName) {
		return "objectDetails.viewDataSavedScript." + conn.getName().toLowerCase() + "-" + sobjName.toLowerCase();
	}
	
	public static void setViewDataListView(SalesforceConnection conn, String sobjName, String listview) {
		setString(getViewDataListViewKey(conn, sobjName), listview);
	}
	
	public static String getViewDataListView(SalesforceConnection conn, String sobjName) {
		return getString(getViewDataListViewKey(conn, sobjName));
	}
	
	/**
	 * Same key scheme, under the list-view prefix.
	 */
	private static String getViewDataListViewKey(SalesforceConnection conn, String sobjName) {
		return "objectDetails.viewDataListView." + conn.getName().toLowerCase() + "-" + sobjName.toLowerCase();
	}
	
	public static int getConnColorSize() {
		// The default 3 is also the lower bound, with 20 as the upper bound.
		return Preferences.getInt(CONN_COLOR_SIZE, CONN_COLOR_SIZE_DEFAULT,CONN_COLOR_SIZE_DEFAULT,20);
	}
}
