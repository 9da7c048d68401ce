/*
 * Handles the command by asking Utils to run the widgeted editor command, passing a fresh formula
 * playground input as that command's event data.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.formula.FormulaPlaygroundInput;
import com.raldefen.realfire.internal.ui.Utils;

/**
 * Opens the formula playground in the tool editor.
 */
public class OpenFormulaPlaygroundHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", new FormulaPlaygroundInput());
	}
}
