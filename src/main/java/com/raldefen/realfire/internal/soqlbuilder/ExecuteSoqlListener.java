/*
 * Runs the dialog's current editor text as a query when the Execute button is pressed. Every
 * semicolon is removed first, default ScriptExecutionOptions are used, and the dialog's connection
 * and executionId are passed along, so every run from one dialog shares that id. Failures are
 * handled by Utils.runChecked.
 */
package com.raldefen.realfire.internal.soqlbuilder;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.events.SelectionEvent;

class ExecuteSoqlListener extends CheckedSelectionAdapter {

    final SoqlBuilderDialog dialog;

    ExecuteSoqlListener(SoqlBuilderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        Utils.runChecked(() -> ExecutionUtils.runSoqlWithOptions(null,
                dialog.connection,
                dialog.sqlEditor.getContent().replace(";", ""),
                new ScriptExecutionOptions(), dialog.executionId));
    }
}
