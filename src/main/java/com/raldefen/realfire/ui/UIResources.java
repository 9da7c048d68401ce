/*
 * Provides the UI's images, colors and fonts from string keys, and caches each one as a native SWT
 * resource. Image ids are classpath paths, either a single path or a "light;dark" pair. getImage
 * picks the path for the current theme through getModeImageId, loads it with getImageDescriptor
 * and caches the Image under the full id. getColor parses hex strings and caches one Color per
 * distinct string. getHeaderFont caches fonts by height. The three maps are static, are shared by
 * every caller and keep their resources until dispose() releases and empties them. A resource that
 * a caller disposes itself stays in its map and is handed out again.
 */
package com.raldefen.realfire.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so the caches below are shared by the whole application and live until
 * dispose() is called.
 */
public class UIResources {

	/**
	 * The logger is named by a string literal. It records image paths that are not on the
	 * classpath and images that fail to load.
	 */
	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.realfire.ui.UIResources");

	// Image ids may hold a light and a dark theme variant separated by a semicolon
	public static final String Overview = "icons2/layoutEditorPreview.png;icons2/layoutEditorPreview_dark.png";
	/**
	 * These ids use the form getImageIds reads. The part before the semicolon is the light-theme
	 * path, and the part after it is the dark-theme path.
	 */
	public static final String Utilities = "icons2/externalTools.png;icons2/externalTools_dark.png";
	public static final String Threads = "icons2/threads.png;icons2/threads_dark.png";
	public static final String ValuesConvert = "icons2/diffWithClipboard.png;icons2/diffWithClipboard_dark.png";
	public static final String SortAlpha = "icons2/sorted.png;icons2/sorted_dark.png";
	public static final String Diff = "icons2/syncPanels.png;icons2/syncPanels_dark.png";
	public static final String DiffSame = "icons2/db_muted_breakpoint.png;icons2/db_muted_breakpoint_dark.png";
	public static final String DiffAdded = "icons2/db_set_breakpoint_green.png;icons2/db_set_breakpoint_green_dark.png";
	public static final String DiffModified = "icons2/db_no_suspend_breakpoint.png;icons2/db_no_suspend_breakpoint_dark.png";
	public static final String DiffDeleted = "icons2/db_set_breakpoint.png;icons2/db_set_breakpoint_dark.png";

	/**
	 * A single path with no semicolon serves both themes. getImageIds copies it into the dark
	 * slot, so getModeImageId returns it without checking the theme.
	 */
	public static final String DiffNotCalculated = "diff-unknown.png";

	public static final String SavedScript = "icons2/ConcurrencyDiagram.png;icons2/ConcurrencyDiagram_dark.png";
	public static final String Pin = "icons2/pin_tab.png;icons2/pin_tab_dark.png";
	public static final String Tab = "workspace_obj.gif";
	public static final String ValidationRule = "icons2/checkConstraint.png";
	public static final String ApexTrigger = "icons2/startMemoryProfile.png";
	public static final String APEX = "icons2/as.png";
	public static final String APEX_HISTORY = "apex_history.png";
	/**
	 * An alias is the same string as its target, so getImage hits the same cache entry and returns
	 * the same Image instance for both names.
	 */
	public static final String ApexScript = APEX;
	public static final String BROWSER = "icons2/web_app.png";
	public static final String CHECKED = "tick.png";
	public static final String CHECKED_LONG = "tick_long.png";
	public static final String COLLAPSE = "collapse.gif";
	public static final String COLLAPSE_ALL = "icons2/collapseall.png;icons2/collapseall_dark.png";

	public static final String ConnectionConnected = "icons2/toolWindowDatabaseGreen.png;icons2/toolWindowDatabaseGreen_dark.png";
	public static final String ConnectionNotConnected = "icons2/toolWindowDatabase.png;icons2/toolWindowDatabase_dark.png";
	public static final String ConnectionNew = ConnectionNotConnected;

	public static final String COPY = "icons2/copy.png;icons2/copy_dark.png";
	public static final String CUSTOM_LABELS = "showcat_co.png";
	public static final String CUSTOM_LABELS_LANGS = "custom_labels_translation.png";
	public static final String DATA = "application_view_detail.png";
	public static final String DATABASE_BEING_CONNECTED = "database_go.png";
	public static final String DATABASE_NEW = "database_connect_add.png";
	public static final String DATALOAD = "icons2/compDBLoadChanges.png;icons2/compDBLoadChanges_dark.png";
	public static final String DATALOAD_GROUP = "display_selected_mb.gif";
	public static final String DEBUG_LOG_COPY_TO_LOCAL = "copy_to_local.png";
	public static final String DEBUG_LOG_LOCAL = "debug_log_local.png";
	public static final String DEBUG_LOG_SERVER = "debug_log.png";
	public static final String Remove = "icons2/cancel.png;icons2/cancel_dark.png";
	/**
	 * Remove and DELETE hold equal strings, so they share one cached Image.
	 */
	public static final String DELETE = "icons2/cancel.png;icons2/cancel_dark.png";
	public static final String DELETE_ALL = "delete_all.png";
	public static final String EXECUTE = "icons2/Execute.png;icons2/Execute_dark.png";
	public static final String EXPAND = "expand.gif";
	public static final String EXPAND_ALL = "expand_all.png";
	public static final String EXPLORER_VIEW = "icons2/flattenModules.png;icons2/flattenModules_dark.png";
	public static final String EXPORT = "icons2/export.png;icons2/export_dark.png";
	public static final String FAKE_PROFILES = "brkp_grp.gif";
	public static final String FAVORITE_GROUP = "addtoworkset.gif";
	public static final String FIELD_CUSTOM = "icons2/codeAssistantFunction.png";
	public static final String FIELD_GROUP = "field_group.png";
	public static final String FIELD_STANDARD = "icons2/codeAssistantField.png";
	public static final String FieldChild = "icons2/subtypes.png;icons2/subtypes_dark.png";
	public static final String FieldChildCustom = FieldChild;
	public static final String FieldParent = "icons2/supertypes.png;icons2/supertypes_dark.png";
	public static final String FieldParentCustom = FieldParent;
	public static final String FILE = "icons2/annotate.png;icons2/annotate_dark.png";
	public static final String FIELD_NAME = "icons2/codeAssistantField.png";
	public static final String FIELD_ID = "icons2/codeAssistantField.png";
	public static final String FileNew = FILE;
	public static final String FileRecent = "icons2/regexp.png";
	public static final String FOLDER = "icons2/menu-open.png;icons2/menu-open_dark.png";
	public static final String LISTVIEW = "icons2/listFiles.png";
	public static final String MetadataFile = "icons2/xml.png";
	public static final String MetadataDeployment = "icons2/GroupByModuleGroup.png;icons2/GroupByModuleGroup_dark.png";
	public static final String MetadataFileNoDetails = MetadataFile;
	public static final String MetadataFileRecent = MetadataFile;
	public static final String MetadataFolder = "icons2/Module.png";
	public static final String MetadataFolderClosed = "metadata_folder_closed.png";
	public static final String MetadataResource = "icons2/getterInXml.png;icons2/getterInXml_dark.png";
	public static final String MetadataType = "metadata_folder.png";
	public static final String OBJECT_CUSTOM = "icons2/class.png";
	public static final String OBJECT_CUSTOM_FAV2 = "object_custom_favorite.png";
	public static final String OBJECT_CUSTOM_FAV = "favorite.png";
	public static final String OBJECT_CUSTOM_NODETAILS = "object_custom.png";
	public static final String OBJECT_METADATA = "icons2/method.png";
	public static final String OBJECT_METADATA_FAV = "object_metadata_favorite.png";
	public static final String OBJECT_METADATA_NODETAILS = "object_metadata2.png";
	public static final String OBJECT_RECENT = "icons2/dataFlow.png";
	public static final String OBJECT_STANDARD = "icons2/object_scala.png";
	public static final String OBJECT_STANDARD_FAV = "icons2/functionRun.png";
	public static final String FAVORITE = "icons2/favorite.png";
	public static final String OBJECT_STANDARD_NODETAILS = "object_standard.png";
	public static final String OBJECT_TAG = "object_custom.png";
	public static final String OpenResource = "icons2/keymapOther.png";
	public static final String OVERLAY_FAVORITE = "overlay_field_protected_obj.gif";
	public static final String OVERLAY_OVERDUE = "overlay-overdue.gif";
	public static final String OVERLAY_QUESTION = "question_ov.png";
	public static final String PACKAGE_CUSTOM_LABELS = "package_custom_labels.png";
	public static final String PACKAGE_DEBUG_LOGS = "package_debug_logs.png";
	public static final String PACKAGE_OBJECT = "icons2/components.png";
	public static final String PACKAGE_STATIC_RESOURCES = "package_static_resources.png";
	public static final String QUERY_NEXT = "application_put.png";
	public static final String QueryScript = "soql_script.png";
	public static final String RECORD_COUNT = "record_count.png";
	public static final String RECORD_CREATED = "record_created.png";
	public static final String RECORD_HIERARCHY = "record_hierarchy.png";
	public static final String RECORD_LOCKED = "icons2/readonly.png;icons2/readonly_dark.png";
	public static final String RecordType = "icons2/stream_debugger.png";
	public static final String RECORD_UNLOCKED = "record_unlocked.png";
	public static final String RECORD_UPDATED = "record_updated.png";
	public static final String Refresh = "icons2/buildLoadChanges.png";
	public static final String REFRESH_REMOTE = "refresh_remote.gif";
	public static final String RestApi = "icons2/http_requests_run_configuration.png";
	public static final String SALESFORCE_ID = "salesforceid.png";
	public static final String SCROLL_TO_COLUMN = "scroll_to_column.png";
	public static final String SCROLL_TO_ROW = "scroll_to_row.png";
	public static final String SearchData = "icons2/dataSchema.png";
	public static final String SERVER = "server.png";
	public static final String SERVER_BEING_CONNECTED = "server_being_connected.png";
	public static final String SERVER_CONNECTED = "server_connected.png";
	public static final String Settings = "icons2/gearPlain.png";
	public static final String Manage = "icons2/settings.png;icons2/settings_dark.png";
	public static final String SINGLE_ROW = "application_form_magnify.png";
	public static final String SOQL = "icons2/sql.png";
	public static final String SOQL_EDITOR = "soql_script.png";
	public static final String SOQL_HISTORY = "soql_history.png";
	public static final String SOSL = "sosl_script.png";
	public static final String SOSL_HISTORY = "sosl_history.png";
	public static final String STANDARD = "standard.png";
	public static final String STATIC_RESOURCE = "ApplClientJar.gif";
	public static final String StatusSuccessDisabled = "status_success_disabled2.png";
	public static final String StatusCanceled = "icons2/zoomOut.png;icons2/zoomOut_dark.png";
	public static final String StatusCreated = "icons2/balloonInformation.png;icons2/balloonInformation_dark.png";
	public static final String StatusError = "icons2/notificationError.png";
	public static final String StatusErrorDisabled = "status_error_disabled.png";
	public static final String StatusProcessing = "status_processing2.png";
	public static final String StatusSuccess = "icons2/idle.png";
	public static final String StatusSuccessPartial = "icons2/balloonWarning.png;icons2/balloonWarning_dark.png";
	public static final String StatusWarning = "icons2/balloonWarning.png;icons2/balloonWarning_dark.png";
	public static final String StatusSkippedDisabled = "status_skipped_disabled.png";
	public static final String StatusSkipped = "status_skipped2.png";
	public static final String TABLE = "defaults_ps.gif";
	public static final String TABLE_COLUMN = "TableViewerColumn.png";
	public static final String TABLE_RELATIONSHIP = "table_relationship.png";
	public static final String VIEW_DETAILS = "icons2/previewDetailsVertically.png;icons2/previewDetailsVertically_dark.png";
	public static final String WIZ_ACTION = "wiz_action.png";
	public static final String WIZ_ERROR = "wiz_error.png";
	public static final String WIZ_INFO = "wiz_info.png";
	public static final String WIZ_SUCCESS = "wiz_success.png";
	public static final String WIZ_WARNING = "wiz_warning.png";
	
	public static final String New = "icons2/createNewProject.png;icons2/createNewProject_dark.png";
	public static final String BuildSoql = "icons2/showCode.png;icons2/showCode_dark.png";
	public static final String Resume = "start_task.gif";
	public static final String Pause = "suspend_co.gif";
	public static final String MetadataDb = "metadata-db.png";
	public static final String Formula = "formula.png";
	public static final String UploadManifest = "upload-manifesto.png";

	public static final String RefreshClockStart = "icons2/buildAutoReloadChanges.png;icons2/buildAutoReloadChanges_dark.png";
	public static final String RefreshClockStop = "icons2/stopRefresh.png;icons2/stopRefresh_dark.png";
	public static final String PageLayout = "icons2/project.png";
	public static final String ObjectOverview = "overview_obj.gif";
	public static final String ParentChild = "icons2/subtypes.png;icons2/subtypes_dark.png";
	public static final String RecordCount = "icons2/show_empty_superglobals.png";
	public static final String ViewData = "icons2/DataTables.png";
	public static final String ObjectLimits = "icons2/abstractClass.png";
	public static final String ProfileStandard = "icons2/parameter.png";
	public static final String ProfileCustom = "icons2/parameter.png";
	public static final String PermsetStandard = "icons2/property.png";
	public static final String PermsetCustom = "icons2/property.png";
	public static final String OrgLimits = "icons2/sqlGroupByType.png;icons2/sqlGroupByType_dark.png";

	public static final String AccessCreateDisabled = "access_create_disabled.png";
	public static final String AccessCreate = "access_create.png";
	public static final String AccessReadDisabled = "access_read_disabled.png";
	public static final String AccessRead = "access_read.png";
	public static final String AccessUpdateDisabled = "access_update_disabled.png";
	public static final String AccessUpdate = "access_update.png";
	public static final String AccessDeleteDisabled = "access_delete_disabled.png";
	public static final String AccessDelete = "access_delete.png";
	public static final String AccessViewallDisabled = "access_viewall_disabled.png";
	public static final String AccessViewll = "access_viewall.png";
	public static final String AccessModifyallDisabled = "access_modifyall_disabled.png";
	public static final String AccessModifyall = "access_modifyall.png";
	public static final String AccessNone = "access_none4.png";
	public static final String AccessAllowed = "icons2/idle.png";

	public static final String ConnectedApp = "inew_obj.gif";
	public static final String Communities = "rep_editors_view.gif";
	public static final String ExternalSocialAccounts = "external_browser.gif";
	public static final String SystemPermissions = "access_restriction_attrib.gif";
	public static final String NamedCredentials = "owned_monitor_obj.gif";
	public static final String VfPage = "template_obj.gif";
	public static final String CustomPermissions = "configure_build_path.gif";

	public static final String User = "user.png";
	public static final String ProfilePermsets = "deadlock_view.gif";
	public static final String CodeCoverage = "det_pane_under.gif";
	public static final String Tree = "details.png";
	public static final String CheckboxUnchecked = "";
	public static final String CheckboxChecked = "icons2/checkmark.png;icons2/checkmark_dark.png";
	public static final String Search = "icons2/shortcutFilter.png;icons2/shortcutFilter_dark.png";
	public static final String MetadataSearch = Search;
	public static final String ManageConnections = "icons2/manageDataSources.png;icons2/manageDataSources_dark.png";
	public static final String WorkflowRule = "icons2/interTypes.png;icons2/interTypes_dark.png";
	public static final String Stop = "icons2/suspend.png;icons2/suspend_dark.png";
	public static final String StopDisabled = "ch_cancel_disabled.gif";
	public static final String LogLevels = "log_levels.gif";
	public static final String ApexScheduled = "script_scheduled.png";
	public static final String Variables = "icons2/stepOutCodeBlock.png;icons2/stepOutCodeBlock_dark.png";
	public static final String DataSources = "javaassist_co.gif";
	public static final String MetadataDependency = "graph-node3.png";
	public static final String Undo = "icons2/undo.png;icons2/undo_dark.png";
	public static final String Help = "help.png";

	public static final String Save = "icons2/menu-saveall.png;icons2/menu-saveall_dark.png";
	public static final String Clone = "icons2/duplicate.png;icons2/duplicate_dark.png";
	public static final String Edit = "icons2/edit.png;icons2/edit_dark.png";
	public static final String Fda = "icons2/DataFlowAnalyser.png";

	public static final String Filter = "icons2/filter.png;icons2/filter_dark.png";
	public static final String FilterActive = "icons2/activeFilter.png;icons2/activeFilter_dark.png";
	public static final String GridFilters = "icons2/filter.png;icons2/filter_dark.png";

	public static final String Properties = "icons2/properties.png;icons2/properties_dark.png";
	public static final String Report = "icons2/chartPie.png;icons2/chartPie_dark.png";
	public static final String History = "icons2/profile.png;icons2/profile_dark.png";
	public static final String RecordPreview = "icons2/preview.png;icons2/preview_dark.png";

	/**
	 * Hex strings in the "#RRGGBB" form that getColor parses. They are plain strings, so no Color
	 * exists until one of them is passed to getColor.
	 */
	public static final String GridRowBgOddDark = "#0E0E0E";
	public static final String GridRowBgEvenDark = "#252525";
	public static final String GridFgDark = "#C9C9C9";

	public static final String GridHeaderBgDark = "#383D3F"; // Header
	public static final String More = "icons2/more.png;icons2/more_dark.png";
	public static final String ToggleView = "icons2/editorOutput.png;icons2/editorOutput_dark.png";
	public static final String RecentRecord = "icons2/showHiddens.png;icons2/showHiddens_dark.png";
	public static final String Next = "icons2/arrow_right.png;icons2/arrow_right_dark.png";
	public static final String CodeRaw = "icons2/Code_span.png;icons2/Code_span_dark.png";
	public static final String PrettyPrint = "icons2/prettyPrint.png;icons2/prettyPrint_dark.png";
	public static final String Json = "icons2/json.png;icons2/json_dark.png";
	public static final String PicklistValue = "icons2/testNotRan.png";
	public static final String Validate = "icons2/commit.png;icons2/commit_dark.png";

	/**
	 * getColor caches by exact string. "#000000" here, in GridBorderDark, in getColorBlack and in
	 * getColorDeletedFg therefore resolves to a single cached Color.
	 */
	public static final String GridSelectionBgDark = "#AFB339";
	public static final String GridSelectionFgDark = "#000000";
	public static final String GridBorderDark = "#000000";
	public static final String Debug = "icons2/startDebugger.png;icons2/startDebugger_dark.png";
	public static final String Record = "icons2/showCurrentFrame.png;icons2/showCurrentFrame_dark.png";
	public static final String HideNulls = "icons2/muteBreakpoints.png;icons2/muteBreakpoints_dark.png";
	public static final String RefreshForce = "icons2/forceRefresh.png;icons2/forceRefresh_dark.png";

	// Colors are cached by their hex value
	private static Map<String, Color> colors = new HashMap<>();
	/**
	 * Holds plain images keyed by the full image id, and overlay composites keyed by the joined id
	 * built in getOverlayImage. Each value is a native resource that only dispose() releases.
	 */
	private static Map<String, Image> images = new HashMap<>();
	/**
	 * Keyed by the requested height as a string, such as "14". No part of the parent font is in
	 * the key.
	 */
	private static Map<String, Font> fonts = new HashMap<>();
	/**
	 * Memoises the light/dark split for each full id. It holds only strings, so dispose() leaves
	 * it alone and it keeps every id that was ever requested.
	 */
	private static Map<String, ImageIds> splitImageIds = new HashMap<>();

	// Splits "light;dark" into its parts; without a dark part the light one is used for both
	private static ImageIds getImageIds(String imageId) {
		// computeIfAbsent stores the parsed pair the first time an id is seen. Later calls return
		// that same ImageIds object without splitting again.
		return splitImageIds.computeIfAbsent(imageId, id -> {
			ImageIds ids = new ImageIds();
			if (id.indexOf(";") >= 0) {
				// String.split drops trailing empty parts. "a.png;" therefore gives a one-element
				// array, and dark falls back to "a.png" below. "a.png;b.png" gives light "a.png"
				// and dark "b.png".
				String[] ss = id.split(";");
				ids.light = ss[0];
				if (ss.length > 1) {
					ids.dark = ss[1];
				}
			} else {
				ids.light = id;
			}

			// After this step dark is never null. getModeImageId relies on that when it calls
			// dark.equals.
			if (ids.dark == null) {
				ids.dark = ids.light;
			}
			return ids;
		});
	}

	/**
	 * Resolves which path to load. When both parts are equal, as with single-path ids, the theme
	 * is never queried. Otherwise Utils.isDarkTheme() is asked on every call, so
	 * "x.png;x_dark.png" gives "x_dark.png" in dark mode and "x.png" in light mode.
	 */
	private static String getModeImageId(String imageId) {
		ImageIds imageIds = getImageIds(imageId);
		if (imageIds.dark.equals(imageIds.light)) {
			return imageIds.light;
		}

		return Utils.isDarkTheme() ? imageIds.dark : imageIds.light;
	}

	/**
	 * Builds a new descriptor on every call with no caching; getImage adds the cache on top. It
	 * returns null when Dtils.isBlank rejects the id. It also returns null, after logging a
	 * warning, when the resolved path is not found.
	 */
	public static ImageDescriptor getImageDescriptor(String imageId) {
		if (Dtils.isBlank(imageId)) {
			return null;
		}
		imageId = getModeImageId(imageId);

		// The theme-specific path is looked up by name from the root of the thread's context class
		// loader. A path like "icons2/x.png" must therefore be packaged at exactly that location.
		InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(imageId);

		if (resourceAsStream == null) {
			logger.warn("Could not find image " + imageId);
			return null;
		}
		// new ImageData reads the whole stream before the finally block closes it, so the
		// descriptor no longer depends on the stream.
		try {
			return ImageDescriptor.createFromImageData(new ImageData(resourceAsStream));
		} finally {
			Dtils.closeQuietly(resourceAsStream);
		}
	}

	/**
	 * Returns the cached Image for an id and creates it on first use. The key is the full id, not
	 * the theme-resolved path. The variant chosen on first load is therefore returned from then
	 * on, even after a theme change, until dispose() clears the cache.
	 */
	public static Image getImage(String imageId) {
		if (Dtils.isBlank(imageId)) {
			return null;
		}

		// The cache is keyed by the full id, light and dark parts included
		Image image = images.get(imageId);
		// A failed load is never put in the map. A missing resource is looked up again, and warned
		// about again, on every call.
		if (image == null) {
			try {
				ImageDescriptor imageDescriptor = getImageDescriptor(imageId);
				// getImageDescriptor has already logged the resolved path. This second warning
				// names the full id that was requested.
				if (imageDescriptor == null) {
					logger.warn("Could find image " + imageId);
					return null;
				}

				image = imageDescriptor.createImage();
				images.put(imageId, image);
			} catch (Throwable e) {
				logger.warn("Could not load the image " + imageId + ". " + Dtils.exceptionToString(e));
				return image;
			}
		}
		return image;
	}

	/**
	 * Composes a base image with overlays and caches the result under a key joined from all the
	 * ids. For base "a.png" with overlays "b.gif" and "c.gif", the key is "a.png-b.gif-c.gif".
	 * StringUtils.join writes a null element as an empty string, so overlays "b.gif" and null give
	 * "a.png-b.gif-".
	 */
	public static Image getOverlayImage(String baseImageId, String... overlayImageIds) {
		String imageDataId = baseImageId + "-" + StringUtils.join(overlayImageIds, "-");
		Image image = images.get(imageDataId);
		if (image == null) {
			image = getImage(baseImageId);
			// The position passed to decorateImage is the overlay's index plus one. The first
			// overlay gets position 1 and the second gets position 2. A null entry leaves its
			// position empty rather than shifting the later overlays.
			for (int i = 0; i < overlayImageIds.length; i++) {
				if (overlayImageIds[i] != null) {
					// Each pass decorates the result of the previous pass, so all the overlays
					// pile up on one image.
					image = ResourceManager.decorateImage(image, getImage(overlayImageIds[i]), i + 1);
				}
			}
			// With no overlays, or only null ones, the stored value is the base Image itself,
			// which is then reachable under two keys.
			images.put(imageDataId, image);
		}
		return image;
	}

	/**
	 * True gives the long tick image, while false gives null rather than an unchecked image.
	 */
	public static Image getBooleanImage(boolean flag) {
		return flag ? getImage(CHECKED_LONG) : null;
	}

	/**
	 * The lookup uses the exact string, so "#FFFFFF" and "#ffffff" create two separate Color
	 * objects. When Utils.parseRgb returns null, the method returns null and caches nothing. An
	 * exception during parsing or creation is logged through Utils.logError and also ends in null.
	 */
	public static Color getColor(String rgbValue) {
		try {
			Color color = colors.get(rgbValue);
			if (color != null) {
				return color;
			}

			try {
				RGB rgb = Utils.parseRgb(rgbValue);
				if (rgb != null) {
					// Display.getCurrent() is the display of the calling thread and is null off
					// the UI thread. This ties the creation of each new color to the UI thread.
					color = new Color(Display.getCurrent(), rgb);
					colors.put(rgbValue, color);
					return color;
				}
			} catch (Exception e1) {
				Utils.logError(e1);
			}
			return color;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Uses a fixed single-path id, so the same image serves both themes. This id is a different
	 * string from the CheckboxChecked and CheckboxUnchecked constants.
	 */
	public static Image getImageUnchecked() {
		return getImage("checkbox_unchecked.png");
	}

	public static Image getImageChecked() {
		return getImage("checkbox_checked.png");
	}

	public static Color getColorError() {
		return getColor("#DC665E");
	}

	public static Color getColorWarning() {
		return getColor("#fffde1");
	}

	/**
	 * The theme is checked on every call, and each branch is its own cache key. Unlike images,
	 * colors therefore follow a theme switch without needing dispose().
	 */
	public static Color getColorNullBg() {
		return Utils.isDarkTheme() ? getColor("#545454") : getColor("#e5e5e5");
	}

	public static Color getColorNullFg() {
		return Utils.isDarkTheme() ? getColor("#777777") : getColor("#999999");
	}

	public static Color getColorErrorLight() {
		return getColor("#fceced");
	}

	public static Color getColorNew() {
		return getColor("#DEF5E2");
	}

	public static Color getColorNewDark1() {
		return getColor("#82D68E");
	}

	public static Color getColorUpdated() {
		return getColor("#FDE6C0");
	}

	public static Color getColorUpdatedDark1() {
		return getColor("#FEC041");
	}

	/**
	 * Delegates to getColorRed, which returns a cached hex color in dark mode and a system color
	 * otherwise.
	 */
	public static Color getColorErrorFg() {
		return getColorRed();
	}

	/**
	 * Uses the same hex as getColorErrorLight, so both methods return the one cached Color.
	 */
	public static Color getColorDeletedBg() {
		return getColor("#fceced");
	}

	public static Color getColorDeletedFg() {
		return getColor("#000000");
	}

	public static Color getColorDeletedDark1() {
		return getColor("#F9D0D2");
	}


	public static Color getColorHighlightBg() {
		return Utils.isDarkTheme() ? getColor("#FDAA29") : getColor("#F6FC79");
	}

	public static Color getColorHighlightFg() {
		return Utils.isDarkTheme() ? getColor("#111111") : getColor("#111111");
	}

	/**
	 * Uses the same string as getColorWarning, so the two share a single cached Color.
	 */
	public static Color getColorHighlight2() {
		return getColor("#fffde1");
	}

	public static Color getColorHighlight3() {
		return getColor("#ffe9d8");
	}

	public static Color getColorNull2() {
		return getColor("#f0f0f0");
	}

	public static Color getColorNull3() {
		return getColor("#b2b2b2");
	}

	public static Color getColorLightBlue() {
		return getColor("#bad7ff");
	}

	/**
	 * Uses only the first FontData entry of the parent and replaces its height with size. The
	 * cache key is the size alone. getHeaderFont(a, 14) followed by getHeaderFont(b, 14) returns
	 * the font built from a, so a different parent only matters for sizes not yet cached.
	 */
	public static Font getHeaderFont(Font parentFont, int size) {
		String fontId = "" + size;
		if (fonts.containsKey(fontId)) {
			return fonts.get(fontId);
		}
		FontData[] fontData = parentFont.getFontData();
		fontData[0].setHeight(size);
		// The Font is created on the calling thread's display and belongs to this cache until
		// dispose().
		Font font = new Font(Display.getCurrent(), fontData[0]);
		fonts.put(fontId, font);
		return font;
	}

	/**
	 * Releases every Color, Image and Font this class created and empties the three maps, so later
	 * getters build fresh resources. References that callers still hold are disposed as well.
	 * splitImageIds is kept because it holds only strings.
	 */
	public static void dispose() {
		for (Color color : colors.values()) {
			color.dispose();
		}
		colors.clear();

		// Overlay composites live in this map too, so this same loop releases them.
		for (Image image : images.values()) {
			image.dispose();
		}
		images.clear();
		for (Font font : fonts.values()) {
			font.dispose();
		}
		fonts.clear();
	}

	/**
	 * A single-path id, so the same image is used in both themes.
	 */
	public static Image getImageFolder() {
		return getImage("activity_category.gif");
	}

	public static Color getColorWhite() {
		return getColor("#FFFFFF");
	}

	public static Color getColorBlack() {
		return getColor("#000000");
	}

	public static Image getImageObjectRecent() {
		return getImage("object_recent.png");
	}

	public static Image getImageFileRecent() {
		return getImage("file_recent.png");
	}

	/**
	 * In the light theme the color comes from SWTResourceManager and is never stored in colors.
	 * dispose() here therefore does not release it.
	 */
	public static Color getColorWidgetBg() {
		return Utils.isDarkTheme() ? getColor("#2F2F2F") : SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND);
	}

	public static Color getGridTextFgColor() {
		return Utils.isDarkTheme() ? getColor("#F6F6F6") : getColor("");
	}


	public static Color getRandomColor() {
		// The hex string becomes the cache key, so every distinct value adds a Color that lives
		// until dispose().
		return getColor(Utils.rgbToHex(SalesforceConnection.randomColor()));
	}

	public static Color getColorDarkBlue() {
		return Utils.isDarkTheme() ? getColor("#0066f2") : getColor("");
	}

	/**
	 * The light theme returns a system color owned by the Display. It is not stored in colors, and
	 * dispose() never touches it.
	 */
	public static Color getColorRed() {
		return Utils.isDarkTheme() ? getColor("#bb2c36") : Display.getDefault().getSystemColor(SWT.COLOR_DARK_RED);
	}

	public static Color getColorDarkGreen() {
		return Utils.isDarkTheme() ? getColor("#08b444") : Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN);
	}

	public static Color getColorDarkYellow() {
		return Utils.isDarkTheme() ? getColor("#f29544") : Display.getDefault().getSystemColor(SWT.COLOR_DARK_YELLOW);
	}

	/**
	 * Follows the same pattern as getColorRed: only the dark-theme hex value enters this class's
	 * cache.
	 */
	public static Color getColorBlackFg() {
		return Utils.isDarkTheme() ? getColor("#d1d0d0") : Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
	}

	public static Color getColorDarkMagenta() {
		return Utils.isDarkTheme() ? getColor("#a64e46") : Display.getDefault().getSystemColor(SWT.COLOR_DARK_MAGENTA);
	}

	public static Color getColorTextFg() {
		// The light theme reuses the system's list-selection text color, so that value is also
		// left out of the cache.
		return Utils.isDarkTheme() ? getColor("#fefefe") : Display.getDefault().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
	}

	/**
	 * In the light theme the color comes from Preferences.getFilterBackgroundColor and is not
	 * stored in colors by this method. Only the dark value is owned by this cache.
	 */
	public static Color getColorFilterBg() {
		return Utils.isDarkTheme() ? getColor("#757575") : Preferences.getFilterBackgroundColor();
	}
}
