/*
 * An embeddable SOQL editor: a syntax-highlighted text area spanning the full width, with a row of
 * action buttons below it. Each action reads the editor through getSoql, runs the result through
 * its own optional preprocessor, and then opens a dialog or runs a query. Validate and count
 * connect first when needed: they connect inside a progress job, then call themselves again on the
 * UI thread. Callers set preprocessors and the count flag through chained setters, and messages
 * for the user go to the supplied handler.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;
import com.raldefen.realfire.internal.soqlbuilder.SoqlBuilderDialog;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.executionhistory.ExecutionHistoryDialog;
import com.raldefen.realfire.internal.view.soqlresult.SoqlResultDialog;

import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class SoqlEditorPanel extends Composite{
	private Consumer<StatusMessage> messageHandler;
	private SalesforceConnection connection;
	private SobjectSummary sobject;

	/**
	 * This holds the query text itself. setSoql replaces its content, and getSoql reads it.
	 */
	private TextViewerWidget soqlEditor;

	/**
	 * This flag is passed unchanged to ExecutionUtils.showRecordCount.
	 */
	private boolean recordCountFlag;

	/**
	 * Used only by validateSoql. When it is null, the query is validated unchanged.
	 */
	private Function<String, String> validationPreprocessor;

	/**
	 * Used only by countRecords, before field expansion.
	 */
	private Function<String, String> countPreprocessor;

	/**
	 * Applied only in viewRecords, after the blank check.
	 */
	private Function<String, String> buildPreprocessor;
	
	
	public SoqlEditorPanel(Composite parent, SalesforceConnection connection, String soql, Consumer<StatusMessage> messageHandler) {
		this(parent, connection, soql, messageHandler, true);
	}
	
	public SoqlEditorPanel(Composite parent, SalesforceConnection connection, String soql, Consumer<StatusMessage> messageHandler, boolean showRecordCount) {
		super(parent, SWT.NONE);
		
		this.connection = connection;
		this.messageHandler = messageHandler;
		// Five columns fit every button in one row under the editor, which spans all five. Without
		// the count button, the row has four buttons.
		GridLayout gl = new GridLayout(5, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		setLayout(gl);
		setLayoutData(Utils.fillGridData());
		
		soqlEditor = new TextViewerWidget(this);
		soqlEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		soqlEditor.setContent(EditorLanguage.sfsql, soql);
		
		Button btnBuildSoql = new Button(this, SWT.NONE);
		btnBuildSoql.addSelectionListener(Utils.createSelectionAdapter(e -> buildSoql(connection)));
		btnBuildSoql.setText("Build Soql");
		
		Button btnGetFromHistory = new Button(this, SWT.NONE);
		btnGetFromHistory.addSelectionListener(Utils.createSelectionAdapter(e -> chooseFromHistory()));
		btnGetFromHistory.setText("Get From History");
		
		Button btnValidateSoql = new Button(this, SWT.NONE);
		btnValidateSoql.addSelectionListener(Utils.createSelectionAdapter(e -> validateSoql()));
		btnValidateSoql.setText("Validate Soql");
		
		Button btnViewRecords;
		btnViewRecords = new Button(this, SWT.NONE);
		btnViewRecords.addSelectionListener(Utils.createSelectionAdapter(e -> viewRecords()));
		btnViewRecords.setText("View Records");

		Button btnViewRecordCount;
		// The count button exists only when showRecordCount is true.
		if (showRecordCount) {
			btnViewRecordCount = new Button(this, SWT.NONE);
			btnViewRecordCount.addSelectionListener(Utils.createSelectionAdapter(e -> countRecords()));
			btnViewRecordCount.setText("View Record Count");
		}
	}

	private void viewRecords() {
		String soql = getSoql();
		if(Dtils.isBlank(soql)) {
			messageHandler.accept(StatusMessage.of("Please build a Soql before validating it"));
			return;
		}
		if(buildPreprocessor != null) {
			soql = buildPreprocessor.apply(soql);
		}
		SoqlResultDialog dialog = new SoqlResultDialog(Utils.getModalShell(), connection, soql);
		dialog.open();
	}

	private void buildSoql(SalesforceConnection connection) {
		connection.connectIfNeeded();
		
		// The name of the current sobject is passed as the builder's starting object, or null when
		// none is set. Only an OK result (0) replaces the editor text.
		SoqlBuilderDialog dialog = new SoqlBuilderDialog(Utils.getModalShell(), connection, sobject == null ? null : sobject.getName(), false);
		dialog.setExecuteEnabled(false);
		int result = dialog.open();
		if(Utils.isZero(result)) {
			setSoql(dialog.getSoql());
		}
	}

	protected void chooseFromHistory() {
		ExecutionHistoryDialog dialog = new ExecutionHistoryDialog(Utils.getModalShell(), ScriptType.soql);
		int result = dialog.open();
		if(Utils.isZero(result)) {
			// On OK, the text of the chosen history entry replaces the editor content.
			setSoql(dialog.getSelectedItem().getText());
		}
	}

	protected void countRecords() {
		if(! connection.isConnected()) {
			// The connection is made in a progress job, then this method is called again on the UI
			// thread. The second pass finds the connection up and goes on to count.
			Utils.runWithProgress("Connecting to " + connection.getName() + "...", -1, monitor -> {
				connection.connect(monitor);
				Utils.runInUiThread(() -> countRecords());
			});
			return;
		}
		
		String soql = getSoql();
		if(countPreprocessor != null) {
			soql = countPreprocessor.apply(soql);
		}
		// Field expansion needs the live connection, so it runs only after the connection check
		// above. The blank check follows expansion.
		soql = ScriptExecutor.instance.expandSoqlFields(connection, soql, null);
		if(Dtils.isBlank(soql)) {
			messageHandler.accept(StatusMessage.of("Please specify a soql query before viewing the record count"));
			return;
		}
		
		ExecutionUtils.showRecordCount(connection, soql, recordCountFlag);
	}

	public String getSoql() {
		// Whitespace-only text gives null. Every semicolon anywhere is removed, so "select Id from
		// Account;" becomes "select Id from Account".
		return Dtils.isBlank(soqlEditor.getText()) ? null : soqlEditor.getText().replaceAll(";", "");
	}

	protected void validateSoql() {
		if(! connection.isConnected()) {
			// Same connect-then-retry pattern as countRecords.
			Utils.runWithProgress("Connecting to " + connection.getName() + "...", -1,  monitor -> {
				connection.connect(monitor);
				Utils.runInUiThread(() -> validateSoql());
			});
			return;
		}
		
		String soql = getSoql();
		if(Dtils.isBlank(soql)) {
			messageHandler.accept(StatusMessage.of("Please build a Soql before validating it"));
			return;
		}
		if(validationPreprocessor != null) {
			soql = validationPreprocessor.apply(soql);
		}

		try {
			// soql is reassigned above, so the lambda needs this effectively final copy.
			String s = soql;
			Utils.runWithProgress("Validating Soql...", IProgressMonitor.UNKNOWN, monitor -> {
				String expanded = ScriptExecutor.instance.expandSoqlFields(connection, s, monitor);
				connection.explainQuery(expanded);
			});

			Utils.showInfo("Soql Valid", "Specified soql is valid!");
		} catch (Exception e) {
			Utils.handleError(e);
		}
	}
	
	public void setSoql(String soql) {
		this.soqlEditor.setContent(EditorLanguage.sfsql, soql);
	}

	@Override
	protected void checkSubclass() { }

	/**
	 * Each setter returns this so configuration calls can be chained after the constructor.
	 */
	public SoqlEditorPanel setRecordCountFlag(boolean recordCountFlag) {
		this.recordCountFlag = recordCountFlag;
		return this;
	}
	public SoqlEditorPanel setValidationPreprocessor(Function<String, String> validationPreprocessor) {
		this.validationPreprocessor = validationPreprocessor;
		return this;
	}

	public SoqlEditorPanel setCountPreprocessor(Function<String, String> countPreprocessor) {
		this.countPreprocessor = countPreprocessor;
		return this;
	}

	public SoqlEditorPanel setBuildPreprocessor(Function<String, String> buildPreprocessor) {
		this.buildPreprocessor = buildPreprocessor;
		return this;
	}

}
