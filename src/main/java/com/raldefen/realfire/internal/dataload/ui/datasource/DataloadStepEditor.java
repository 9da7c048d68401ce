/*
 * Edits one side of a dataload step, input or output. It shows a DataSourcePanel, an Options
 * button that opens a dialog, and a panel below them whose kind depends on the source kind, the
 * mode and the dataload type. setSource must run before setDataloadType, because the rebuild reads
 * the stored url and may rewrite it. Each change in the source panel runs rebuildOptionsPanel,
 * which saves the current options into stepSource before replacing the panel. getStepSource writes
 * the built url and the saved options back into that same StepSource object.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.PathTarget;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.dataaccounts.AccountRegistry;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DataloadStepEditor extends SubscribedPanel {
	/**
	 * Shared by the Salesforce option panels built here; each one receives settings.connect with
	 * the selected connection name.
	 */
	private SourceFieldDiscovery settings = new SourceFieldDiscovery();
	private DataSourcePanel sourcePanel;

	private StepSource stepSource;
	private StepSourceMode mode;
	private DataloadType dataloadType;
	/**
	 * Options panel now shown, or null when this source kind and mode have none; it is saved into
	 * stepSource before it is replaced.
	 */
	private AbstractOptionsPanel currentOptions;
	private Consumer<StatusMessage> messageConsumer;
	private Map<DataSourceType, List<String>> sourceOptions;
	private Button optionsButton;
	private Composite optionsContainer;
	/**
	 * Parent of all source widgets; setDataloadType clears its children before building them
	 * again.
	 */
	private ConnectionPanel connectionPanel;

	public DataloadStepEditor(Composite parent, StepSourceMode mode,
			Map<DataSourceType, List<String>> sourceOptions,
			Consumer<StatusMessage> messageConsumer) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Starts with no connection; rebuildOptionsPanel sets one once a named Salesforce source
		// is selected.
		connectionPanel = new ConnectionPanel(this, null);
		connectionPanel.setLayout(new GridLayout(2, false));
		this.mode = mode;
		this.sourceOptions = sourceOptions;
		this.messageConsumer = messageConsumer;
	}

	public void setSource(StepSource source) {
		// A null source becomes a fresh StepSource, so later code can read and write it without
		// null checks.
		this.stepSource = Dtils.firstNotNull(source, new StepSource());
	}

	public void setDataloadType(DataloadType dataloadType) {
		this.dataloadType = dataloadType;

		// Disposes the old source panel, button and options container together; new ones are
		// created only when the dataload type has valid sources for this mode.
		Utils.disposeChildren(connectionPanel);
		List<DataSourceType> validSources = mode.isInput()
				? dataloadType.getValidInputSources()
				: dataloadType.getValidOutputSources();
		rebuildSourceWidgets(validSources);

		// The button exists only after a rebuild that had valid sources; data copy steps always
		// get it disabled.
		if (optionsButton != null && !Utils.isDisposed2(optionsButton)) {
			optionsButton.setEnabled(isOptionsEnabled() && (dataloadType == null ? true
					: !dataloadType.isDataCopy()));
		}
		layout(true, true);
	}

	private void rebuildSourceWidgets(List<DataSourceType> validSources) {
		if (validSources.isEmpty()) {
			setLayout(new GridLayout(1, false));
			Label messageLabel = new Label(connectionPanel, SWT.NONE);
			messageLabel.setText(
					"Configuration not applicable for this dataload type");
			messageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
					true, true, 1, 1));
		} else {
			GridLayout layout = new GridLayout(2, false);
			layout.horizontalSpacing = 0;
			layout.verticalSpacing = 0;
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			setLayout(layout);

			DataSourceType sourceType = stepSource.getType();
			// A stored url whose type is not valid for this dataload type is dropped, and the
			// default below may then replace it.
			if (sourceType != null && !validSources.contains(sourceType)) {
				// Reset the url if the type is not valid.
				stepSource.setUrl(null);
			}
			// If no url is specified then use default.
			if (StringUtils.isBlank(stepSource.getUrl())) {
				// A default exists only when the file type is allowed and sourceOptions is
				// non-empty.
				String defaultUrl = defaultUrlFor(validSources);
				if (Dtils.isNotBlank(defaultUrl)) {
					stepSource.setUrl(defaultUrl);
				}
			}

			// Input steps may pick only files, while output steps use PathTarget.both.
			PathTarget fileSelectionMode = mode.isInput() ? PathTarget.file
					: PathTarget.both;
			// rebuildOptionsPanel is the change listener. Calls made while this constructor runs
			// return early, because sourcePanel is still null or disposed, so the panel is built
			// by the explicit call at the end.
			sourcePanel = new DataSourcePanel(connectionPanel, mode,
					stepSource.getUrl(), sourceOptions, validSources,
					fileSelectionMode, getPathShortcuts(),
					this::rebuildOptionsPanel, messageConsumer);
			sourcePanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
					false, 1, 1));

			optionsButton = new Button(connectionPanel, SWT.NONE);
			optionsButton.setText("Options");
			// This first state comes from the stored type; rebuildOptionsPanel then recomputes it
			// with isOptionsEnabled.
			optionsButton.setEnabled(stepSource.getType() != null);
			optionsButton.addSelectionListener(Utils.createSelectionAdapter(
					(SelectionEvent e) -> openOptions()));
			optionsContainer = new Composite(connectionPanel, SWT.NONE);
			// Spans both grid columns, so the options panel sits below the source panel and the
			// button.
			optionsContainer.setLayoutData(
					new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			GridLayout optionsLayout = new GridLayout(1, false);
			optionsLayout.horizontalSpacing = 0;
			optionsLayout.verticalSpacing = 0;
			optionsLayout.marginWidth = 0;
			optionsLayout.marginHeight = 0;
			optionsContainer.setLayout(optionsLayout);
			rebuildOptionsPanel();
		}
	}

	/**
	 * These become the file chooser's path shortcut menu items. Input sources get none.
	 */
	private List<Pair<String, String>> getPathShortcuts() {
		if (mode.isInput()) {
			// No additional options for input source.
			return new ArrayList<>();
		} else {
			return Dtils.listOf(PathVariables.runFolder, PathVariables.userHome,
					PathVariables.userDesktop, PathVariables.userDownloads,
					PathVariables.userDocuments, PathVariables.userTemp);
		}
	}

	/**
	 * True only for a Salesforce source when the dataload type is not a bulk results export; every
	 * other case, file output included, is false.
	 */
	protected boolean isOptionsEnabled() {
		DataSourceType sourceType = sourcePanel.getSourceType();
		if (sourceType == null) {
			return false;
		} else if (sourceType.isSfdc() && !dataloadType.isExportBulkResults()) {
			return true;
		} else if (sourceType.isFile() && mode.isOutput()) {
			return false;
		}
		return false;
	}

	protected void openOptions() {
		AbstractOptionsDialog dialog = null;
		DataSourceType sourceType = sourcePanel.getSourceType();
		if (sourceType == null) {
			return;
		}
		SalesforceConnection selectedConnection = null;
		// Salesforce dialogs need a named connection, so a blank name shows an error and opens
		// nothing.
		if (sourceType.isSfdc()) {
			String connectionName = sourcePanel.getValue();
			if (StringUtils.isBlank(connectionName)) {
				Utils.showError("Select Connection",
						"Select a connection before configuring Options");
				return;
			}

			selectedConnection = ConnectionService.INSTANCE
					.findByName(connectionName);
		}
		// Saves the panel's state into stepSource first, so the dialog edits the latest values.
		if (currentOptions != null) {
			currentOptions.save();
		}

		// Input DML steps get ImportExportOptionsDialog, other input steps get
		// ExportOptionsDialog, and output steps get SobjectImportOptionsDialog; sources that are
		// not Salesforce get no dialog.
		if (mode.isInput()) {
			if (sourceType.isSfdc()) {
				if (dataloadType.isDml()) {
					dialog = new ImportExportOptionsDialog(
							Utils.getModalShell(), selectedConnection,
							dataloadType, stepSource);
				} else {
					dialog = new ExportOptionsDialog(Utils.getModalShell(),
							dataloadType, stepSource);
				}
			}
		} else {
			// If output mode
			if (sourceType.isSfdc()) {
				dialog = new SobjectImportOptionsDialog(Utils.getModalShell(),
						selectedConnection, stepSource);
			}
		}

		if (dialog != null) {
			dialog.open();
		}

		// The dialog may change include_deleted_records, so the SOQL panel's record count is refreshed.
		syncDeletedRecords();
	}

	private void syncDeletedRecords() {
		if (currentOptions != null && currentOptions instanceof SoqlPanel) {
			((SoqlPanel) currentOptions)
					.setIncludeDeletedRecords(stepSource.getBoolean("include_deleted_records"));
		}
	}

	private void rebuildOptionsPanel() {
		// Cleared up front so the connection shown always matches the new url; it is set again
		// only near the end, for a named Salesforce source.
		connectionPanel.setConnection(null);
		if (sourcePanel == null || sourcePanel.isDisposed()) {
			return;
		}

		// Commits before disposing, so the old panel's values and the url just built from the
		// source panel reach stepSource.
		if (!Utils.isDisposed2(currentOptions)) {
			// Save the options state
			commitSource();
		}
		optionsButton.setEnabled(isOptionsEnabled());

		Utils.disposeChildren(optionsContainer);
		currentOptions = null;
		// Null when no source type is selected, which leaves the options area empty.
		Url url = sourcePanel.buildUrl();
		if (url == null) {
			return;
		}
		// Update options panel
		if (mode.isOutput() && url.getType().equalsIgnoreCase("file")) {
			OutputOptionsPanel outputOptionsPanel = new OutputOptionsPanel(
					optionsContainer, stepSource, null, messageConsumer);
			outputOptionsPanel.onFormatChanged(url.getPath());
			currentOptions = outputOptionsPanel;
			optionsContainer.layout();
			return;
		}
		if (mode.isInput() && url.getType().equalsIgnoreCase("file")) {
			InputOptionsPanel inputOptionsPanel = new InputOptionsPanel(
					optionsContainer, stepSource, null, messageConsumer);
			inputOptionsPanel.loadSheetNames(url.getPath());
			currentOptions = inputOptionsPanel;
			optionsContainer.layout();
			return;
		}

		// Every other source kind needs a chosen name before an options panel can be built for it.
		if (StringUtils.isBlank(url.getName())) {
			return;
		}

		// If source is sfdc and step is input
		if (mode.isInput() && url.isSfdc()) {
			// Bulk results exports get a job id panel, DML types get DmlSqlComposite, and the
			// remaining types get a SOQL panel, except data_copy and export_objects, which get
			// none.
			if (dataloadType.isExportBulkResults()) {
				currentOptions = new BulkJobIdPanel(optionsContainer,
						settings.connect(url.getName()), stepSource, null,
						messageConsumer);
			} else if (dataloadType.isDml()) {
				currentOptions = new DmlSqlComposite(optionsContainer,
						settings.connect(url.getName()), dataloadType,
						stepSource, null, messageConsumer);
			} else if (dataloadType != DataloadType.data_copy && dataloadType != DataloadType.export_objects) {
				currentOptions = new SoqlPanel(optionsContainer,
						settings.connect(url.getName()), stepSource, null,
						messageConsumer);
			}
		}

		// If source is gsheet and step is input
		if (mode.isInput() && url.isGSheet()) {
			currentOptions = new GsheetOptionsPanel(optionsContainer, null,
					dataloadType, stepSource, url.getName(), null,
					messageConsumer);
		}

		// If source is gsheet and step is output
		if (mode.isOutput() && url.isGSheet()) {
			currentOptions = new GsheetSettingsPanel(optionsContainer,
					stepSource, null, messageConsumer);
			((GsheetSettingsPanel) currentOptions)
					.setAccount(AccountRegistry.instance.findByName(url.getName()));
		}

		// If output step and Sfdc connection
		if (mode.isOutput() && url.isSfdc()) {
			// Import types get SobjectImportPanel; data_copy and other output types get no panel.
			if (dataloadType.isImportType()) {
				currentOptions = new SobjectImportPanel(optionsContainer,
						settings.connect(url.getName()), dataloadType,
						stepSource, null, messageConsumer);
			} else if (dataloadType == DataloadType.data_copy) {
			}
		}

		if (url.isSfdc() && Dtils.isNotBlank(url.getName())) {
			connectionPanel.setConnection(Dtils
					.tryOf(() -> ConnectionService.INSTANCE.findByName(url.getName())).orElse(null));
		}

		optionsContainer.layout();
		// Passes the stored include_deleted_records flag to a newly built SOQL panel.
		syncDeletedRecords();
	}

	private String defaultUrlFor(List<DataSourceType> sources) {
		if (sources != null && !sources.isEmpty() && sourceOptions != null
				&& !sourceOptions.isEmpty()) {
			if (sources.contains(DataSourceType.file)) {
				if (dataloadType.isExportType()) {
					return DataSourceType.file.toString() + "://"
							+ PathVariables.runFolder.getRight();
				} else {
					return DataSourceType.file.toString() + "://";
				}
			}
		}
		return null;
	}

	@Override
	protected void checkSubclass() {

	}

	/**
	 * Calling this has side effects: stepSource's url is rewritten and the current options are
	 * saved into it.
	 */
	public StepSource getStepSource() {
		return commitSource();
	}

	public boolean isSourceComplete() {
		return sourcePanel.isComplete();
	}

	private StepSource commitSource() {
		// Requires a selected source type, because buildUrl returns null without one.
		stepSource.setUrl(sourcePanel.buildUrl().toString());
		if (currentOptions != null) {
			currentOptions.save();
		}
		return stepSource;
	}

	/**
	 * Checks in this order: a source kind and value are chosen, the options panel is valid, then
	 * assignment rules are limited to certain objects. For example, an assignment_rule with
	 * sobject "Contact" fails, while one with "LEAD" passes.
	 */
	public boolean validateSource() {
		if (sourcePanel.getSourceType() == null
				|| StringUtils.isBlank(sourcePanel.getValue())) {
			messageConsumer.accept(StatusMessage.of("Please select "
					+ (mode.isInput() ? "source" : "destination")
					+ " data source"));
			sourcePanel.setFocus();
			return false;
		} else if (!Utils.isDisposed2(currentOptions) && !currentOptions.isValid()) {
			return false;
		} else {
			// Assignment rules are only supported for Lead, Case and Account objects.
			if (Dtils.isNotBlank(stepSource.getString("assignment_rule"))
					&& Dtils.isNotBlank(stepSource.getString("sobject"))) {
				String sobject = stepSource.getString("sobject").toLowerCase();
				if (!sobject.equalsIgnoreCase("Account")
						&& !sobject.equalsIgnoreCase("Lead")
						&& !sobject.equalsIgnoreCase("Case")) {
					messageConsumer.accept(StatusMessage.of(
							"Assignment Rule options can only be specified for Lead/Case/Account objects and is not supported for "
									+ stepSource.getString("sobject")));
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Unlike validateSource, this reports through the consumer it is given and checks only
	 * completeness and the options panel's inputs.
	 */
	public boolean validateMapping(Consumer<StatusMessage> consumer) {
		if (!isSourceComplete()) {
			consumer.accept(StatusMessage.of(
					"Please select input source details before editing mapping"));
			return false;
		}
		if (currentOptions != null) {
			if (!currentOptions.validateInputs(consumer)) {
				return false;
			}
		}
		return true;
	}
}
