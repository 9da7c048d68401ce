package com.raldefen.realfire.ui.preferences;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A preference page of field editors on the program's preference store.
 */
public abstract class FieldEditorPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	protected FieldEditorPage() {
		super(GRID);
		setPreferenceStore(Preferences.getPreferenceStore());
	}

	@Override
	public void init(IWorkbench workbench) {
	}
}
