/*
 * Loads, caches and releases the SWT images, colors and fonts shared across the UI. Images are
 * read from the context class loader by resource name, converted to an ImageDescriptor and then to
 * an Image, which is kept in a static map so every later request for the same name returns the
 * same instance. Colors are parsed from strings through UiHelper.parseRgb and fonts are derived
 * from a given font by height, each in its own static map. Nothing is thread-safe, and every
 * cached resource stays alive until dispose() frees all three maps at once. Callers borrow
 * resources and must not dispose them themselves.
 */
package com.raldefen.realfire.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.focus.UiHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIResources {

    private static final Logger logger = LoggerFactory.getLogger(UIResources.class.getName());
    
    /**
     * Each value is a resource name looked up from the root of the context class loader. Several
     * constants share a file (APEX, ApexScript, SOQL and SOQL_EDITOR, for example), and because
     * the image cache is keyed by that file name they all resolve to one shared Image.
     */
    public static final String Overview = "det_pane_hide.gif";
    public static final String CompareData = "cpyqual_menu.gif";
    public static final String CompareData2 = "det_pane_right.gif";
    public static final String DiffSame = "diff-same.png";
    public static final String DiffAdded = "diff-added.png";
    public static final String DiffModified = "diff-modified.png";
    public static final String DiffDeleted = "diff-deleted.png";
    public static final String DiffNotCalculated = "diff-unknown.png";
    public static final String SavedScript = "restart_cheatsheet.gif";
    public static final String CheckOverlay = "installed_ovr.gif";
    public static final String Tab = "workspace_obj.gif";
    public static final String GridFilters = "glyph2.gif";
    public static final String ValidationRule = "custom_labels_validate.png";
    public static final String ApexTrigger = "inher_co.gif";
    public static final String APEX = "script.png";
    public static final String APEX_HISTORY = "apex_history.png";
    public static final String ApexScript = "script.png";
    public static final String BROWSER = "external_browser.gif";
    public static final String CHECKED = "tick.png";
    public static final String CHECKED_LONG = "tick_long.png";
    public static final String COLLAPSE = "collapse.gif";
    public static final String COLLAPSE_ALL = "collapse_all.png";
    public static final String ConnectionConnected = "database_connect.png";
    public static final String ConnectionNew = "database_add.png";
    public static final String ConnectionNotConnected = "database.png";
    public static final String COPY = "copy.gif";
    public static final String CUSTOM_LABELS = "showcat_co.png";
    public static final String CUSTOM_LABELS_LANGS = "custom_labels_translation.png";
    public static final String DATA = "application_view_detail.png";
    public static final String DATABASE_BEING_CONNECTED = "database_go.png";
    public static final String DATABASE_NEW = "database_connect_add.png";
    public static final String DATALOAD = "cvs_synch.gif";
    public static final String DATALOAD_GROUP = "display_selected_mb.gif";
    public static final String DATALOAD_RUN = "thread_obj.gif";
    public static final String DEBUG_LOG_COPY_TO_LOCAL = "copy_to_local.png";
    public static final String DEBUG_LOG_LOCAL = "debug_log_local.png";
    public static final String DEBUG_LOG_SERVER = "debug_log.png";
    public static final String DELETE = "delete.png";
    public static final String Remove = "progress_rem.gif";
    public static final String DELETE_ALL = "delete_all.png";
    public static final String EXECUTE = "execute.gif";
    public static final String EXPAND = "expand.gif";
    public static final String EXPAND_ALL = "expand_all.png";
    public static final String EXPLORER_VIEW = "treecomposite.gif";
    public static final String EXPORT = "export.png";
    public static final String FAKE_PROFILES = "brkp_grp.gif";
    public static final String FAVORITE_GROUP = "addtoworkset.gif";
    public static final String FIELD_CUSTOM = "field_custom.png";
    public static final String FIELD_GROUP = "field_group.png";
    public static final String FIELD_ID = "field_id.png";
    public static final String FIELD_NAME = "field_name.png";
    public static final String FIELD_STANDARD = "field_standard.png";
    public static final String FieldChild = "field_child.png";
    public static final String FieldChildCustom = "field_child_custom.png";
    public static final String FieldParent = "field_parent.png";
    public static final String FieldParentCustom = "field_parent_custom.png";
    public static final String FILE = "page_obj.gif";
    public static final String FileNew = "file_new.png";
    public static final String FileRecent = "file_recent.png";
    public static final String FOLDER = "folder_open_16.png";
    public static final String FolderOpen = "folder_open_16.png";
    public static final String LISTVIEW = "stckframe_obj.gif";
    public static final String MetadataFile = "metadata_file.png";
    public static final String MetadataFileNoDetails = "metadata_file_nodetails.png";
    public static final String MetadataFileRecent = "metadata_file_recent.png";
    public static final String MetadataFolder = "metadata_folder.png";
    public static final String MetadataFolderClosed = "metadata_folder_closed.png";
    public static final String MetadataResource = "metadata_comp.png";
    public static final String MetadataSearch = "search.png";
    public static final String MetadataType = "metadata_folder.png";
    public static final String OBJECT_CUSTOM = "object_metadata2.png";
    public static final String OBJECT_CUSTOM_FAV2 = "object_custom_favorite.png";
    public static final String OBJECT_CUSTOM_FAV = "favorite.png";
    public static final String OBJECT_CUSTOM_NODETAILS = "object_custom.png";
    public static final String OBJECT_METADATA = "object_nodetails.png";
    public static final String OBJECT_METADATA_FAV = "object_metadata_favorite.png";
    public static final String OBJECT_METADATA_NODETAILS = "object_metadata2.png";
    public static final String OBJECT_RECENT = "object_recent.png";
    public static final String OBJECT_STANDARD = "object_standard.png";
    public static final String OBJECT_STANDARD_FAV = "object_custom_favorite.png";
    public static final String FAVORITE = "favorite2.png";
    public static final String OBJECT_STANDARD_NODETAILS = "object_standard.png";
    public static final String OBJECT_TAG = "object_custom.png";
    public static final String OpenResourceDialog = "jload_obj.gif";
    public static final String OVERLAY_FAVORITE = "overlay_field_protected_obj.gif";
    public static final String OVERLAY_OVERDUE = "overlay-overdue.gif";
    public static final String OVERLAY_QUESTION = "question_ov.png";
    public static final String PACKAGE_CUSTOM_LABELS = "package_custom_labels.png";
    public static final String PACKAGE_DEBUG_LOGS = "package_debug_logs.png";
    public static final String PACKAGE_OBJECT = "package_object.png";
    public static final String PACKAGE_STATIC_RESOURCES = "package_static_resources.png";
    public static final String QUERY_NEXT = "application_put.png"; 
    public static final String QueryScript = "soql_script.png";
    public static final String RECORD_COUNT = "record_count.png";
    public static final String RECORD_CREATED = "record_created.png";
    public static final String RECORD_HIERARCHY = "record_hierarchy.png";
    public static final String RECORD_LOCKED = "record_locked.png";
    public static final String RECORD_TYPE = "record_type.png";
    public static final String RECORD_UNLOCKED = "record_unlocked.png";
    public static final String RECORD_UPDATED = "record_updated.png";
    public static final String REFRESH = "refresh.png";
    public static final String REFRESH_REMOTE = "refresh_remote.gif";
    public static final String RestApi = "rest-api4.png";
    public static final String SALESFORCE_ID = "salesforceid.png";
    public static final String SCROLL_TO_COLUMN = "scroll_to_column.png";
    public static final String SCROLL_TO_ROW = "scroll_to_row.png";
    public static final String SearchData = "search4.png";
    public static final String SERVER = "server.png";
    public static final String SERVER_BEING_CONNECTED = "server_being_connected.png";
    public static final String SERVER_CONNECTED = "server_connected.png";
    public static final String Settings = "thread_view.gif";
    public static final String SINGLE_ROW = "application_form_magnify.png";
    public static final String SOQL = "soql_script.png";
    public static final String SOQL_EDITOR = "soql_script.png";
    public static final String SOQL_HISTORY = "soql_history.png";
    public static final String SOSL = "sosl_script.png";
    public static final String SOSL_HISTORY = "sosl_history.png";
    public static final String STANDARD = "standard.png";
    public static final String STATIC_RESOURCE = "ApplClientJar.gif";
    public static final String StatusSuccessDisabled = "status_success_disabled2.png";
    public static final String StatusCanceled = "status_cancelled2.png";
    public static final String StatusCanceledDisabled = "status_cancelled_disabled.png";
    public static final String StatusCreated = "status_created.png";
    public static final String StatusError = "status_error2.png";
    public static final String StatusErrorDisabled = "status_error_disabled.png";
    public static final String StatusProcessing = "status_processing2.png";
    public static final String StatusSuccess = "status_success.png";
    public static final String StatusSuccessPartial = "status_success_partial.png";
    public static final String StatusWarning = "status_warning.png";
    public static final String StatusSkippedDisabled = "status_skipped_disabled.png";
    public static final String StatusSkipped = "status_skipped2.png";
    public static final String TABLE = "defaults_ps.gif";
    public static final String TABLE_COLUMN = "TableViewerColumn.png";
    public static final String TABLE_RELATIONSHIP = "table_relationship.png";
    public static final String VIEW_DETAILS = "details_view.png";
    public static final String WIZ_ACTION = "wiz_action.png";
    public static final String WIZ_ERROR = "wiz_error.png";
    public static final String WIZ_INFO = "wiz_info.png";
    public static final String WIZ_SUCCESS = "wiz_success.png";
    public static final String WIZ_WARNING = "wiz_warning.png";
    public static final String New = "add_obj.gif";
    public static final String BuildSoql = "add_to_buildpath.gif";
    public static final String Resume = "start_task.gif";
    public static final String Pause = "suspend_co.gif";
    public static final String MetadataDb = "metadata-db.png";
    public static final String Formula = "formula.png";
    public static final String UploadManifest = "upload-manifesto.png";
    public static final String RefreshClockStart = "refresh-clock-start.png";
    public static final String RefreshClockStop = "refresh-clock-stop.png";
    public static final String PageLayout = "source.gif";
    public static final String ObjectOverview = "overview_obj.gif";
    public static final String ParentChild = "hierarchy_co.png";
    public static final String RecordCount = "record_count.png";
    public static final String ViewData = "application_view_detail.png";
    public static final String ObjectLimits = "class_default_obj.gif";
    public static final String ProfileStandard = "profile_standard2.png";
    public static final String ProfileCustom = "profile_custom2.png";
    public static final String PermsetStandard = "permset_standard2.png";
    public static final String PermsetCustom = "permset_custom2.png";    
    public static final String OrgLimits = "org_limits.png";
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
    public static final String AccessAllowed = "status_success.png";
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
    public static final String CheckboxUnchecked = "checkbox_unchecked.png";
    public static final String CheckboxChecked = "checkbox_checked.png";
    public static final String Search = "insp_sbook.gif";    
    public static final String ManageConnections = "display_selected_mb.gif";    
    public static final String WorkflowRule = "outline_co.gif";    
    public static final String Stop = "nav_stop.gif";    
    public static final String StopDisabled = "ch_cancel_disabled.gif";    
    public static final String LogLevels = "log_levels.gif";
    public static final String ApexScheduled = "script_scheduled.png";
    public static final String Variables = "tnames_co.gif";
    public static final String DataSources = "javaassist_co.gif";
    public static final String MetadataDependency = "graph-node3.png";
    public static final String Revert = "undo.png";
    
    /**
     * Keyed by the exact string passed to getColor, so two spellings of the same color produce two
     * separate Color objects.
     */
    private static Map<String, Color> colors = new HashMap<>();
	/**
	 * Holds plain images under their resource name and decorated images under the composite key
	 * built in getOverlayImage. Any entry may be disposed by dispose().
	 */
	private static Map<String, Image> images = new HashMap<>();
	/**
	 * Keyed only by the requested height, not by the base font; see getHeaderFont.
	 */
	private static Map<String, Font> fonts = new HashMap<>();

	/**
	 * Returns a new descriptor on every call with no caching, so use getImage where a shared Image
	 * is wanted. A blank id or a resource that cannot be found gives null, and a missing resource
	 * also logs a warning.
	 */
	public static ImageDescriptor getImageDescriptor(String imageId) {
		if (Dtils.isBlank(imageId)) {
			return null;
		}
		InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(imageId);
		if (stream == null) {
			logger.warn("Could not find image " + imageId);
			return null;
		}
		try {
			// ImageData reads the whole stream here, and the descriptor keeps that decoded data
			// rather than the stream, which is why closing the stream in finally is harmless.
			return ImageDescriptor.createFromImageData(new ImageData(stream));
		} finally {
			Dtils.closeQuietly(stream);
		}
	}
	
	/**
	 * Lazily creates and caches the Image for a resource name. A failed load is never cached, so
	 * every later call retries the lookup and logs the failure again.
	 */
	public static Image getImage(String imageId) {
		if (Dtils.isBlank(imageId)) {
			return null;
		}
		Image image = images.get(imageId);
		if (image == null) {
			try {
				ImageDescriptor imageDesc = getImageDescriptor(imageId);
				if (imageDesc != null) {
					// The created Image belongs to the cache and is released only by dispose().
					// Callers that dispose it themselves leave a disposed Image in the map for
					// everyone else.
					image = imageDesc.createImage();
					images.put(imageId, image);
				} else {
					logger.warn("Could find image " + imageId);
				}
			} catch (Throwable e) {
				logger.warn("Could not load the image " + imageId + ". " + Dtils.exceptionToString(e));
			}
		}
		return image;
	}
	
    /**
     * Builds an image with overlays drawn on it and caches the result under a key made of all the
     * names. For example, getOverlayImage("user.png", "question_ov.png") is stored as
     * "user.png-question_ov.png". A null overlay is skipped when drawing but still takes part in
     * the key as an empty segment.
     */
    public static Image getOverlayImage(String mainPath, String... overlaysPath) {
    	String key = mainPath + "-" + StringUtils.join(overlaysPath, "-");
    	Image mainImage = images.get(key);
    	if (mainImage == null) {    	    
    		mainImage = getImage(mainPath);
    		for (int i = 0; i < overlaysPath.length; i++) {
    			if (overlaysPath[i] != null) {
    				// The overlay's index plus one is passed as the position argument to
    				// decorateImage. The first overlay gets position 1, the second position 2, and
    				// so on, and a skipped null still uses up its position.
    				mainImage = ResourceManager.decorateImage(mainImage, getImage(overlaysPath[i]), i + 1);
    			}
    		}
    		// The decorated image lives in the same map as plain images, so dispose() frees it
    		// along with them.
    		images.put(key, mainImage);
    	}
    	return mainImage;
    }
	
	/**
	 * False gives null, so a table cell or label shows no image at all rather than an unchecked
	 * mark.
	 */
	public static Image getBooleanImage(boolean value) {
		return value ? getImage(CHECKED_LONG) : null;
	}
	
	/**
	 * Returns a cached Color for the string, creating it on first use from the RGB that
	 * UiHelper.parseRgb returns. Null is returned when parsing yields nothing or anything throws.
	 * Such failures are not cached, so they are retried on the next call.
	 */
	public static Color getColor(String hexRGB) {
		try {
			Color color = colors.get(hexRGB);
			if (color != null) {
				return color;
			}
			try {
				RGB rgb = UiHelper.parseRgb(hexRGB);
				if (rgb != null) {
					// Display.getCurrent() returns a display only when called on the UI thread, so
					// colors are expected to be requested from there.
					color = new Color(Display.getCurrent(), rgb);
					colors.put(hexRGB, color);
				}
			} catch (Exception e) {
				UiHelper.logError(e);
			}
			return color;
		} catch (Exception e) {
			return null;
		}
	}
	
	public static Image getImageUnchecked() {
		return getImage(CheckboxUnchecked);
	}
	
	public static Image getImageChecked() {
		return getImage(CheckboxChecked);
	}
	
	public static Color getColorError() {
		return getColor("#DC665E");
	}
	
	public static Color getColorWarning() {
		return getColor("#fffde1");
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
	
	public static Color getColorErrorFg() {
		return getColor("#000000");
	}
	
	public static Color getColorDeleted() {
		return getColor("#fceced");
	}
	
	public static Color getColorDeletedDark1() {
		return getColor("#F9D0D2");
	}	
	
	public static Color getColorHighlight() {
		return getColor("#F6FC79");
	}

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
	 * The cache key is only the size, so the first call for a given size fixes the font. Later
	 * calls with the same size but a different boldFont get that earlier font back. For example,
	 * getHeaderFont(a, 12) followed by getHeaderFont(b, 12) returns the font derived from a both
	 * times.
	 */
	public static Font getHeaderFont(Font boldFont, int size) {
		String key = size + "";
		if (fonts.containsKey(key)) {
			return fonts.get(key);
		} else {
			// Only the first FontData entry is used, and its height is changed before the new Font
			// is built from it. The boldFont argument is used only on a cache miss.
			FontData fontData[] = boldFont.getFontData();
			fontData[0].setHeight(size);
			Font f = new Font(Display.getCurrent(), fontData[0]);
			fonts.put(key, f);
			return f;
		}		
	}
	
	/**
	 * Frees every cached color, image and font, including decorated overlay images, and empties
	 * the maps. Any widget still showing one of these resources is left holding a disposed object.
	 * After this call the getters start over and create fresh resources on demand.
	 */
	public static void dispose() {
		for (Color c : colors.values()) {
			c.dispose();
		}
		colors.clear();
		for (Image i : images.values()) {
			i.dispose();
		}
		images.clear();
		for (Font f : fonts.values()) {
			f.dispose();
		}
		fonts.clear();
	}

	/**
	 * Uses a literal resource name rather than one of the constants, so it is not shared with
	 * FOLDER or FolderOpen.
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
	
	public static Color getColorRed() {
		return getColor("#990000");
	}

	public static Image getImageObjectRecent() {
		return getImage(OBJECT_RECENT);
	}
	
	public static Image getImageFileRecent() {
		return getImage(FileRecent);
	}
}
