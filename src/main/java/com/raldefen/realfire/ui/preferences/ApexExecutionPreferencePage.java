/*
 * Builds a page with a checkbox for clearing the Apex console before a run, and a one-column radio
 * group choosing which log lines the console shows.
 */
package com.raldefen.realfire.ui.preferences;

import com.raldefen.realfire.ui.editor.apexeditor.ApexExecutionConsoleLogType;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;

/**
 * How the Apex editor shows a run in its console.
 */
public class ApexExecutionPreferencePage extends FieldEditorPage {

	@Override
	protected void createFieldEditors() {
		addField(new BooleanFieldEditor(Preferences.APEXEDITOR_CLEARCONSOLE_BEFORE_RUN, "Clear the console before a run", getFieldEditorParent()));
		// The stored radio values are the enum constant names, so renaming a constant changes what
		// the preference holds.
		addField(new RadioGroupFieldEditor(Preferences.APEXEDITOR_CONSOLE_LOG_TYPE, "Console shows", 1,
				new String[][] { { "User debug lines", ApexExecutionConsoleLogType.user_debug.name() },
						{ "The whole log", ApexExecutionConsoleLogType.all.name() } },
				getFieldEditorParent()));
	}
}
