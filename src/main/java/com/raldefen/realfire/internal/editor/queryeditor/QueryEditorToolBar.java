/*
 * Builds the top bar of the query editor: a connection selector, then a toolbar with execute,
 * options, variables, query builder, history and save actions, and a status label. Each action
 * calls back into the QueryEditor passed to the constructor. Several entries are added only when
 * the license reports the professional plus tier. On construction the selector is preset via
 * selectDefaultConnection. Callers read the choice through getSelectedConnection and are told of
 * changes through addConnectionListener.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.ui.editor.queryeditor.QueryEditor;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class QueryEditorToolBar extends Composite {

	private ConnectionCombo connectionCombo;
	private Toolbar actionBar;

	public QueryEditorToolBar(Composite parent, QueryEditor editor) {
		super(parent, SWT.NONE);

		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 2;
		gridLayout.marginHeight = 2;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		connectionCombo = new ConnectionCombo(this);
		GridData gd_connectionCombo = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1);
		// Gives the combo a fixed preferred width of 300 pixels, whatever it lists.
		gd_connectionCombo.widthHint = 300;
		connectionCombo.setLayoutData(gd_connectionCombo);

		actionBar = new Toolbar(this);

		// The main button runs the default execution; its drop-down offers the other execution
		// modes.
		actionBar.addMenuItem("Execute", "execute.gif", () -> {
			editor.executeQuery();
		}, (menu) -> {
			menu.addItem("Execute via Tooling Api",
					() -> editor.executeToolingApi());

			// Each licensed entry is added only if isProfessionalPlus is true at the time this
			// menu is filled.
			if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
				menu.addItem("Execute via Bulk Api",
						() -> editor.executeBulkApi());
			}

			menu.addItem("Execute Direct", () -> editor.executeDirect());

			if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
				menu.addItem("Execute with Split Ranges",
						() -> editor.executeSplitRanges());
			}

			if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
				menu.addItem("Execute as Async Soql",
						() -> editor.executeAsyncSoql());
			}

			menu.addSeparator();

			menu.addItem("Explain Soql", () -> editor.executeSoqlExplain());

			if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
				menu.addItem("View Records matched by DML",
						() -> editor.executeDmlSoql());
				menu.addItem("View Soql used by DML", () -> editor.viewDmlSoql());
			}
		});

		if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			actionBar.addMenuButton("Options", "thread_view.gif", menu -> {

				// Options are read from preferences once, when this menu is filled. Each check
				// item shows the stored flag; when toggled, it changes that same options object
				// and writes the whole object back, so the three flags are always saved together.
				ScriptExecutionOptions options = Preferences
						.getScriptExecutionOptions();

				menu.addCheckItem("Disable Variables Substitution",
						options.isSkipVariables(), (bool) -> Preferences
								.setScriptExecutionOptions(
										options.setSkipVariables(bool)));

				menu.addCheckItem("Force Use Tooling Api", options.isUseToolingApi(),
						(bool) -> Preferences.setScriptExecutionOptions(
								options.setUseToolingApi(bool)));

				menu.addCheckItem("Include Deleted Records",
						options.isIncludeDeletedRecords(),
						(bool) -> Preferences.setScriptExecutionOptions(
								options.setIncludeDeletedRecords(bool)));
			});
		}

		actionBar.addSeparator();

		if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			actionBar.addTextItem("tnames_co.gif", "Variables", "Show Variables View",
					() -> ActionsManager.INSTANCE.openVariablesView());
		}

		actionBar.addTextItem("add_to_buildpath.gif", "Build Soql",
				"Opens dialog which allows you to build soql query",
				() -> editor.buildNewQuery());

		if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			actionBar.addSeparator();
			actionBar.addTextItem("time_obj.png", "History",
					"Opens the Soql History dialog",
					() -> editor.openExecutionHistory());
		}

		actionBar.addSeparator();
		// Saving runs the workbench's standard save command rather than calling the editor
		// directly.
		actionBar.addSaveItem(() -> Utils.executeCommand("org.eclipse.ui.file.save"));
		actionBar.addSeparator();
		// The status label is the last toolbar element, and setStatusText writes to it.
		actionBar.addStatusLabel();

		// Runs only after all widgets exist, because selecting a connection needs the combo.
		initialize();
	}

	public SalesforceConnection getSelectedConnection() {
		return connectionCombo.getSelectedConnection();
	}

	private void initialize() {
		selectDefaultConnection();
	}

	public void selectDefaultConnection() {
		// An existing selection wins; otherwise the first known connection is chosen. For example,
		// nothing selected with connections [A, B] selects A. With no connections the combo is
		// left untouched.
		SalesforceConnection selection = getSelectedConnection();
		List<SalesforceConnection> connections = ConnectionService.INSTANCE.getConnections();
		if (connections.size() > 0) {
			setSelectedConnection(selection != null ? selection : connections.get(0));
		}
	}

	public void setSelectedConnection(SalesforceConnection conn) {
		connectionCombo.select(conn);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void setStatusText(String text) {
		actionBar.setStatusText(text);
	}

	public QueryEditorToolBar addConnectionListener(Consumer<SalesforceConnection> listener) {
		// Returns this so the call can be chained after construction.
		connectionCombo.setSelectionListener(listener);
		return this;
	}
}
