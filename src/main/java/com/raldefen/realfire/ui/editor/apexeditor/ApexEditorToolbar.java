/*
 * A toolbar strip shown above the Apex editor: a connection combo followed by Execute, the
 * license-gated Options, Variables and History buttons, Log Levels and Save. Buttons call back
 * into the owning ApexEditor. The toolbar itself keeps the chosen debug log levels and the combo's
 * selection, which the editor reads before each run. Status and error text are forwarded to the
 * inner Toolbar widget.
 */
package com.raldefen.realfire.ui.editor.apexeditor;

import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

public class ApexEditorToolbar extends Composite {

	private ConnectionCombo connectionWidget;
	private ToolItem openDebugLog;
	/**
	 * Starts from the saved default levels; selectLogLevels replaces them and persists the new
	 * choice as the next default.
	 */
	private DebugLogLevels logLevels = Preferences.getDefaultDebugLogLevels();
	private Toolbar tb;

	public ApexEditorToolbar(Composite parent, ApexEditor editor) {
		super(parent, SWT.NONE);
		// Four columns with tight margins; the combo takes the first cell with a fixed 300-pixel
		// width hint.
		setLayout(new GridLayout(4, false));
		((GridLayout) this.getLayout()).marginWidth = 2;
		((GridLayout) this.getLayout()).marginHeight = 2;
		((GridLayout) this.getLayout()).verticalSpacing = 0;
		((GridLayout) this.getLayout()).horizontalSpacing = 0;

		this.connectionWidget = new ConnectionCombo(this);
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gridData.widthHint = 300;
		this.connectionWidget.setLayoutData(gridData);
		tb = new Toolbar(this);
		// The Execute button's dropdown adds Apex Looper only when the license includes
		// EssentialPlus features.
		tb.addMenuItem("Execute", "execute.gif", editor::executeApex, mgr -> {
			if(LicenseFeatures.INSTANCE.isEssentialPlus()) {
				mgr.addItemWithImage("Apex Looper", null, editor::executeLooper);
			}
		});

		if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
			tb.addMenuItem("Options", "thread_view.gif", null, mgr -> {
				ApexEditorOptions opts = Preferences.getApexOptions();

				// The check item writes the toggled value straight back to preferences, and
				// executeApex reads that preference on each run.
				mgr.addCheckItem("Disable Variables Substitution", opts.isSkipVariables(),
						(c) -> Preferences.setApexOptions(opts.setSkipVariables(c)));
				mgr.addSeparator();

				mgr.addItem("Preferences", () -> UiHelper.openPreferencePage("com.raldefen.ui.preferences.ApexExecutionPreferencePage"));
			});

			tb.addSeparator();

			tb.addTextItem("tnames_co.gif", "Variables", "Show Variables View", () -> ActionsManager.INSTANCE.openVariablesView());
		}

		tb.addTextItem("log_levels.gif", "Log Levels", "Sets the log levels to be used for script execution", this::selectLogLevels);
		if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
			tb.addSeparator();
			tb.addTextItem("time_obj.png", "History", "Opens the Apex History dialog", editor::openExecutionHistory);
		}
		tb.addSeparator();

		// Save goes through the workbench save command, so it acts on whichever editor is active.
		tb.addSaveItem(() -> UiHelper.runCommand("org.eclipse.ui.file.save"));
		tb.addSeparator();
		tb.addFiller();

		// Selects an initial connection as soon as the toolbar is built.
		initDialog();
	}

	/**
	 * Only an OK result changes the levels; cancelling the dialog keeps the previous ones.
	 */
	protected void selectLogLevels() {
		DebugLogLevelsDialog dialog = new DebugLogLevelsDialog(UiHelper.activeShell(), logLevels);
		if (UiHelper.isOk(dialog.open())) {
			logLevels = dialog.getLogLevels();
			Preferences.setDefaultDebugLogLevels(logLevels);
		}
	}

	public SalesforceConnection getSelectedConnection() {
		return connectionWidget.getSelectedConnection();
	}

	private void initDialog() {
		initConnections();
	}

	/**
	 * Keeps the current selection if there is one, else picks the first connection; with an empty
	 * list the combo is left as it is. For example, with no selection and connections [A, B], A is
	 * selected.
	 */
	public void initConnections() {
		SalesforceConnection c = getSelectedConnection();
		List<SalesforceConnection> connections = ConnectionService.INSTANCE.getConnections();

		if (connections.size() > 0) {
			selectConnection(c == null ? connections.get(0) : c);
		}
	}

	public void selectConnection(SalesforceConnection conn) {
		connectionWidget.select(conn);
	}

	protected void checkSubclass() {
	}

	public boolean isCancelRequested() {
		return false;
	}

	public void enableOpenDebugLog() {
	}

	public void disableOpenDebugLog() {
	}

	public void setStatus(String status) {
		tb.setStatus(status);
	}

	public void setError(String error) {
		tb.setError(error);
	}

	public void executionCompleted() {
	}

	public void execute() {
	}

	/**
	 * The callback receives the newly chosen connection; ApexEditor uses it to update its
	 * connection panel.
	 */
	public void setConnectionChangeCallback(Consumer<SalesforceConnection> callback) {
		this.connectionWidget.setSelectionListener(callback);
	}

	public DebugLogLevels getLogLevels() {
		return logLevels;
	}

	public SalesforceConnection getConnection() {
		return connectionWidget.getSelectedConnection();
	}
}
