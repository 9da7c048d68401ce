/*
 * Lays out the general settings on the root page in one grid: exit confirmation, counts of recent
 * files and metadata threads, the popup close delay, the tree filter color, the path of an
 * external text editor, and the default folders for opening and saving files.
 */
package com.raldefen.realfire.ui.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;

/**
 * The root preference page: the general settings.
 */
public class RealfirePreferencePage extends FieldEditorPage {

	@Override
	protected void createFieldEditors() {
		addField(new BooleanFieldEditor(Preferences.EXIT_CONFIRMATION, "Confirm exit", getFieldEditorParent()));
		// IntegerFieldEditor accepts only whole numbers and marks the page invalid while the text
		// is not one.
		addField(new IntegerFieldEditor(Preferences.RECENT_FILES_COUNT, "Recent files kept", getFieldEditorParent()));
		addField(new IntegerFieldEditor(Preferences.META_NONPROD_THREADS, "Metadata threads (non-production)", getFieldEditorParent()));
		addField(new IntegerFieldEditor(Preferences.META_PROD_THREADS, "Metadata threads (production)", getFieldEditorParent()));
		addField(new IntegerFieldEditor(Preferences.MessagePopupCloseDelaySecs, "Message popup close delay (seconds)", getFieldEditorParent()));
		addField(new ColorFieldEditor(Preferences.FILTER_BG_COLOR, "Tree filter background", getFieldEditorParent()));
		// FileFieldEditor picks a file and DirectoryFieldEditor a folder, each through a browse
		// button beside the text.
		addField(new FileFieldEditor(Preferences.TextEditorPath, "Text editor program", getFieldEditorParent()));
		addField(new DirectoryFieldEditor(Preferences.DefaultFileOpenDir, "Default folder to open files", getFieldEditorParent()));
		addField(new DirectoryFieldEditor(Preferences.DefaultFileSaveDir, "Default folder to save files", getFieldEditorParent()));
	}
}
