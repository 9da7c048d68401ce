/*
 * Supplies per-sobject lists of extra field names taken from the parent/child browser settings
 * file. The settings are read once, when the singleton is built. The case-insensitive lookup map
 * is built on the first call to getFieldsForSobject and reused after that, so later edits to the
 * settings file are not re-read by this instance.
 */
package com.raldefen.realfire.internal.clonehierarchy;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.parentchildbrowser.model.ParentChildBrowserSettings;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewFields;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;

public class AdditionalFieldsRegistry {
	public static AdditionalFieldsRegistry instance = new AdditionalFieldsRegistry();
	
	private WorkspaceManager workspace = WorkspaceManager.instance;
	private ParentChildBrowserSettings settings;
	
	private Map<String, RecordPreviewFields> fieldsBySobject;

	private AdditionalFieldsRegistry() {
		settings = workspace.readJsonOrNew(workspace.getParentChildBrowserSettingsPath(), ParentChildBrowserSettings.class);
	}
	
	public List<String> getFieldsForSobject(String sobjName) {
		if (fieldsBySobject == null) {
			fieldsBySobject = Dtils.toMapIgnoreCase(settings.getAdditionalFields(), f -> f.getSobject());
		}
		
		// An sobject with no entry yields an empty list, never null, so callers can stream the
		// result directly.
		return fieldsBySobject.containsKey(sobjName)? fieldsBySobject.get(sobjName).getFields() : Dtils.emptyList();
	}
}
