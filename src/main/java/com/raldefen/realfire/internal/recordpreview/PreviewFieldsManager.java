package com.raldefen.realfire.internal.recordpreview;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewFields;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields that record previews show per object, kept in the workspace settings.
 */
public class PreviewFieldsManager {
	public static final PreviewFieldsManager INSTANCE = new PreviewFieldsManager();

	private WorkspaceManager workspace = WorkspaceManager.instance;
	private List<RecordPreviewFields> fields;

	private PreviewFieldsManager() {
	}

	public synchronized List<RecordPreviewFields> getFields() {
		if (fields == null) {
			fields = workspace.readJsonList(workspace.getRecordPreviewSettingsPath(), RecordPreviewFields.class);
		}
		return new ArrayList<>(fields);
	}

	public synchronized void setFields(List<RecordPreviewFields> fields) {
		this.fields = new ArrayList<>(fields);
		workspace.writeJson(workspace.getRecordPreviewSettingsPath(), this.fields);
	}

	/**
	 * The preview fields of an object, its name matched ignoring case; empty when none are set.
	 */
	public List<String> getPreviewFields(String sobject) {
		return getFields().stream().filter(f -> Dtils.equalsIgnoreCase(f.getSobject(), sobject))
				.findFirst().map(RecordPreviewFields::getFields).orElse(Dtils.emptyList());
	}
}
