/*
 * Builds the query editor's header: a connection picker and a toolbar whose actions call back into
 * the given QueryEditor. The constructor lays out the grid, adds the picker, then adds toolbar
 * items in display order, checking license feature levels as it goes to decide which items to add.
 * Once every widget exists, it selects a default connection. Callers read the chosen connection
 * with getConnection and can register a listener for picker changes with onConnectionChanged.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.editor.queryeditor.QueryEditor;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Editor header: a connection picker followed by a toolbar whose entries depend on license
 * features.
 */
public class ConnectionToolbar extends Composite {

	/**
	 * Picker that holds the selected connection; getConnection, setConnection and the change
	 * listener all go through it.
	 */
	private ConnectionComboPicker connectionSelector;
	private Toolbar toolbar;

	public ConnectionToolbar(final Composite parent, QueryEditor editor) {
		super(parent, SWT.NONE);

		// Three columns: picker, toolbar, and one more cell.
		var layout = new GridLayout(3, false);
		layout.marginWidth = 2;
		layout.marginHeight = 2;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);

		// Connections
		connectionSelector = new ConnectionComboPicker(this);

		// The picker keeps a fixed preferred width of 300 and does not grab spare space, so the
		// toolbar gets the rest of the row.
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd.widthHint = 300;
		connectionSelector.setLayoutData(gd);

		// Toolbar
		toolbar = new Toolbar(this);

		// Execute
		toolbar.addMenuItem("Execute", "icons2/Execute.png;icons2/Execute_dark.png", () -> editor.executeQuery(),
				menu -> {
					// Tooling, Direct and Explain entries have no license check; each other
					// execute variant is added only at its feature level.
					menu.addItem("Execute via Tooling Api",
							() -> editor.executeToolingApi());
					if (LicenseFeatures.INSTANCE.isProfessionalPlus())
						menu.addItem("Execute via Bulk Api", () -> editor.executeBulkApi());
					menu.addItem("Execute Direct", () -> editor.executeDirect());
					if (LicenseFeatures.INSTANCE.isProfessionalPlus())
						menu.addItem("Execute with Split Ranges",
								() -> editor.executeSplitRanges());
					if (LicenseFeatures.INSTANCE.isEssentialPlus())
						menu.addItem("Execute as Async Soql",
								() -> editor.executeAsyncSoql());

					menu.addSeparator();

					menu.addItem("Explain Soql", () -> editor.executeSoqlExplain());
					// One professional-plus check covers both DML entries, so they appear or are
					// left out together.
					if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
						menu.addItem("View Records matched by DML",
								() -> editor.executeDmlSoql());
						menu.addItem("View Soql used by DML", () -> editor.viewDmlSoql());
					}
				});
		// The Options button is added only at essential-plus, but the separator after it is always
		// added.
		if (LicenseFeatures.INSTANCE.isEssentialPlus())
			toolbar.addMenuButton("Options", "icons2/gearPlain.png", menu -> {
				// Options are read once, when the menu is built. Each toggle saves from that
				// snapshot with one flag changed.
				ScriptExecutionOptions options = Preferences.getScriptExecutionOptions();
				// Each checkbox starts from the snapshot value, and its handler saves the whole
				// snapshot back with only its own flag changed.
				menu.addCheckAction("Disable Variables Substitution", options.isSkipVariables(),
						v -> Preferences
								.setScriptExecutionOptions(options.setSkipVariables(v)));
				menu.addCheckAction("Force Use Tooling Api", options.isUseToolingApi(),
						v -> Preferences
								.setScriptExecutionOptions(options.setUseToolingApi(v)));
				menu.addCheckAction("Include Deleted Records",
						options.isIncludeDeletedRecords(),
						v -> Preferences.setScriptExecutionOptions(
								options.setIncludeDeletedRecords(v)));
			});
		toolbar.addSeparator();

		// Variables
		if (LicenseFeatures.INSTANCE.isEssentialPlus())
			toolbar.addTextItem("icons2/stepOutCodeBlock.png;icons2/stepOutCodeBlock_dark.png",
					"Variables", "Show Variables View",
					() -> ActionsManager.INSTANCE.openVariablesView());

		// Build Soql
		toolbar.addTextItem("icons2/showCode.png;icons2/showCode_dark.png", "Build Soql",
				"Opens dialog which allows you to build soql query", () -> editor.buildNewQuery());

		// History
		if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
			// This separator sits inside the check so History and its divider appear or are left
			// out together.
			toolbar.addSeparator();
			toolbar.addTextItem("icons2/profile.png;icons2/profile_dark.png", "History",
					"Opens the Soql History dialog", () -> editor.openExecutionHistory());
		}
		toolbar.addSeparator();
		// Save script
		toolbar.addSaveItem(() -> Utils.executeCommand2("org.eclipse.ui.file.save"));
		toolbar.addSeparator();
		// Trailing buttons come last, after the final separator.
		toolbar.addTrailingButtons();

		// Runs after every widget is created, since default selection reads and writes the picker.
		initialize();
	}

	public SalesforceConnection getConnection() {
		// May return null when nothing is selected; selectDefaultConnection relies on that to
		// choose a fallback.
		return connectionSelector.getSelectedConnection();
	}

	private void initialize() {
		selectDefaultConnection();
	}

	/**
	 * Keeps the current selection if there is one, otherwise picks the first known connection.
	 * With no connections at all, nothing is selected.
	 */
	public void selectDefaultConnection() {
		// Restore previously selected connection or first connection
		SalesforceConnection connection = getConnection();

		List<SalesforceConnection> connections = ConnectionService.INSTANCE.getConnections();
		// With no known connections the picker is left untouched.
		if (connections.size() > 0) {
			// Example: nothing selected and connections [A, B] selects A; with B already selected,
			// B is set again.
			SalesforceConnection defaultConnection = connection == null ? connections.get(0)
					: connection;
			setConnection(defaultConnection);
		}
	}

	public void setConnection(SalesforceConnection connection) {
		connectionSelector.setSelectedConnection(connection);
	}

	/**
	 * Empty override, so no subclass check runs for this widget.
	 */
	@Override
	protected void checkSubclass() {
	}

	public void setLabel(String label) {
		// The label is passed to the toolbar, not to the picker.
		toolbar.setLabel(label);
	}

	/**
	 * Returns this so it can be chained after construction.
	 */
	public ConnectionToolbar onConnectionChanged(Consumer<SalesforceConnection> onConnectionChanged) {
		connectionSelector.setSelectionListener(onConnectionChanged);
		return this;
	}

}
