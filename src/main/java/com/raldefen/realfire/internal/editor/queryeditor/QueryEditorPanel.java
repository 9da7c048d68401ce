/*
 * Puts a status label and an Execute button in the first row of a two-column grid and the SOQL
 * editor after them, with editor messages written to the label. Execute sends the editor's whole
 * text to the shared script executor as non-Apex with default options.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import com.raldefen.realfire.internal.common.widgets.SoqlEditorPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A SOQL editor with an Execute button that runs its statements on one connection.
 */
public class QueryEditorPanel extends Composite {

	private final SalesforceConnection connection;
	private final SoqlEditorPanel editor;
	private final Label status;

	public QueryEditorPanel(Composite parent, SalesforceConnection connection, String soql) {
		super(parent, SWT.NONE);
		this.connection = connection;
		setLayout(new GridLayout(2, false));
		status = new Label(this, SWT.NONE);
		Button execute = new Button(this, SWT.PUSH);
		execute.setText("Execute");
		execute.addSelectionListener(new QueryEditorSelectionAdapter(this));
		// As the third child, the editor starts the next row of the two-column grid.
		editor = new SoqlEditorPanel(this, connection, soql, m -> status.setText(m.getMessage()));
	}

	/**
	 * Reads the text at click time, and a fresh options object means every run uses the defaults,
	 * such as five threads.
	 */
	void handleSelection() {
		ScriptExecutor.instance.executeScripts(null, connection, editor.getSoql(), ScriptType.non_apex,
				new ScriptExecutionOptions());
	}
}
