/*
 * Lets the user pick a log level for each log category in a dialog. The constructor works on a
 * copy of the given levels, with defaults filled in for categories that lack one, so the caller's
 * object is not changed. createDialogArea builds one label and one read-only combo per category
 * and keeps the combos by category. okPressed writes each combo's selection back into the copy
 * before the dialog closes, and the caller then reads that copy through getLogLevels.
 */
package com.raldefen.realfire.ui.editor.apexeditor;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.debuglogs.model.LogCategory;
import com.raldefen.realfire.internal.debuglogs.model.LogLevel;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Edits a copy of the given debug log levels, one level per category; the copy is taken over on OK.
 */
public class DebugLogLevelsDialog extends BaseDialog2 {
	private final DebugLogLevels logLevels;
	private final Map<LogCategory, Combo> combos = new EnumMap<>(LogCategory.class);

	public DebugLogLevelsDialog(Shell parentShell, DebugLogLevels logLevels) {
		super(parentShell, "DebugLogLevelsDialog");
		// A null argument gets fresh levels. initMissing then gives every category a level, which
		// the get(category).ordinal() call in createDialogArea needs.
		this.logLevels = (logLevels == null ? new DebugLogLevels() : logLevels.copy()).initMissing();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Debug Log Levels");
		setInfoMessage("Select the level logged for each category");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Combo items follow LogLevel declaration order, so a combo index equals a level's
		// ordinal; the select call below and okPressed rely on this to convert both ways.
		String[] names = Arrays.stream(LogLevel.values()).map(Enum::name).toArray(String[]::new);
		for (LogCategory category : LogCategory.values()) {
			new Label(container, SWT.NONE).setText(category.name());
			Combo combo = new Combo(container, SWT.READ_ONLY);
			combo.setItems(names);
			combo.select(logLevels.get(category).ordinal());
			combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			combos.put(category, combo);
		}
		return area;
	}

	@Override
	protected void okPressed() {
		// Turns each combo index back into a level through LogLevel.values(), the inverse of the
		// ordinal used when selecting.
		combos.forEach((category, combo) -> logLevels.set(category, LogLevel.values()[combo.getSelectionIndex()]));
		super.okPressed();
	}

	public DebugLogLevels getLogLevels() {
		return logLevels;
	}
}
