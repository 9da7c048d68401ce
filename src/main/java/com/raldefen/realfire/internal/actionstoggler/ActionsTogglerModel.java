/*
 * Editor input that builds a panel with a toolbar and a sortable table of the connection's
 * validation and workflow rules, which are read through the metadata service inside a job.
 * Activate and Deactivate take the table's rules whose flag differs from the target and set the
 * flag on them. They deploy those rules one metadata type at a time and flip the flag back on any
 * type whose deploy fails. Widget updates go through Utils.runAsync, while reading and deploying
 * run inside jobs.
 */
package com.raldefen.realfire.internal.actionstoggler;

import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.metadata.MetadataService;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.ValidationRule;
import com.sforce.soap.metadata.WorkflowRule;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input of the Actions Toggler: lists the org's validation and workflow rules and switches
 * the selected ones on or off with a metadata deploy.
 */
public class ActionsTogglerModel extends WidgetedConnectionEditorInput {
	/**
	 * The two types are read in this order by refresh, and setActive deploys each of them
	 * separately.
	 */
	private static final List<MetadataType> TYPES = List.of(MetadataType.ValidationRule, MetadataType.WorkflowRule);

	private Toolbar toolbar;
	private DataTableWidget<Metadata> table;
	/**
	 * The list from the last read, replaced whole on each refresh and handed to the table by
	 * showRules.
	 */
	private List<Metadata> rules = new ArrayList<>();

	public ActionsTogglerModel(SalesforceConnection conn) {
		super(conn, "Actions Toggler");
	}

	@Override
	public Control createWidget(Composite parent) {
		SubscribedPanel panel = new SubscribedPanel(parent, SWT.NONE);
		toolbar = new Toolbar(panel);
		toolbar.addRefreshAction(this::refresh);
		toolbar.addSeparator();
		toolbar.addButton("Activate", "Activate the selected rules", () -> setActive(true));
		toolbar.addButton("Deactivate", "Deactivate the selected rules", () -> setActive(false));
		toolbar.addSeparator();
		toolbar.addStatusLabel();
		toolbar.finish();

		DataTableBuilder<Metadata> builder = new DataTableBuilder<>();
		builder.setName(getClass().getCanonicalName());
		builder.setSortable(true);
		builder.addColumn("Type", ColumnType.text, 150, m -> m.getClass().getSimpleName());
		builder.addColumn("Name", ColumnType.text, 400, Metadata::getFullName);
		builder.addColumn("Active", ColumnType.boolean_, 75, ActionsTogglerModel::isActive);
		table = new DataTableWidget<>(panel, builder);
		table.setLayoutData(Utils.fillGridData());
		// The first load starts only after the toolbar and table exist, because showRules writes
		// to both.
		refresh();
		return panel;
	}

	private static boolean isActive(Metadata rule) {
		// Anything that is not a ValidationRule is treated as a WorkflowRule, which holds because
		// TYPES lists only these two types.
		return rule instanceof ValidationRule ? ((ValidationRule) rule).isActive() : ((WorkflowRule) rule).isActive();
	}

	private void refresh() {
		// For each type the job lists the names first, then reads the full components by those
		// names, so the rows are complete Metadata objects whose active flag can be read and
		// changed.
		Utils.createJob("Reading validation and workflow rules...", monitor -> {
			MetadataService service = conn.getMetadataService();
			List<Metadata> read = new ArrayList<>();
			for (MetadataType type : TYPES) {
				List<String> names = service.listMetadata(type).stream().map(MetadataResource::getFullName)
						.collect(Collectors.toList());
				read.addAll(service.listComponents(type, names, monitor));
			}
			// The list swap and the widget updates are queued for the UI thread, as SWT widgets
			// may only be touched there.
			Utils.runAsync(() -> {
				rules = read;
				showRules(rules.size() + " rules");
			});
		});
	}

	private void showRules(String status) {
		// The editor may have been closed while the job ran, and then there is nothing left to
		// update.
		if (table.isDisposed())
			return;
		table.setItems(rules);
		table.refresh();
		toolbar.setStatus(status);
	}

	private void setActive(boolean active) {
		// The candidates are every table item whose flag differs from the target, so rules already
		// in that state are not deployed again; with no candidates, no job runs.
		List<Metadata> selected = table.getItems().stream().filter(r -> isActive(r) != active)
				.collect(Collectors.toList());
		if (selected.isEmpty())
			return;
		Utils.createJob((active ? "Activating " : "Deactivating ") + selected.size() + " rules...", monitor -> {
			List<String> errors = new ArrayList<>();
			// Validation rules deploy first; a failure there does not stop the workflow deploy,
			// and errors from both are collected.
			deploy(MetadataType.ValidationRule, ValidationRule.class, selected, active, errors, monitor);
			deploy(MetadataType.WorkflowRule, WorkflowRule.class, selected, active, errors, monitor);
			// On success the status shows the candidate count; if either deploy failed it reads
			// "Update failed" and the joined error details are shown as well.
			Utils.runAsync(() -> showRules(errors.isEmpty() ? selected.size() + " rules updated" : "Update failed"));
			if (!errors.isEmpty())
				Utils.showError("Error Updating Rules", String.join("\n", errors));
		});
	}

	private void deploy(MetadataType type, Class<? extends Metadata> typeClass, List<Metadata> selected,
			boolean active, List<String> errors, IProgressMonitor monitor) {
		// Keeps only the candidates of this class, so a type with none sends no deploy.
		List<Metadata> rulesOfType = selected.stream().filter(typeClass::isInstance).collect(Collectors.toList());
		if (rulesOfType.isEmpty())
			return;
		// The flag is changed on the objects themselves before the deploy, so the deployed
		// metadata carries the new state.
		rulesOfType.forEach(r -> setActive(r, active));
		DeployResult result = conn.getMetadataService().deployMetadata(type, rulesOfType, monitor);
		if (!result.isSuccess()) {
			// On failure the in-memory flag is flipped back, so the table shows that type's rules
			// in their previous state.
			rulesOfType.forEach(r -> setActive(r, !active));
			errors.add(result.getErrorDetails());
		}
	}

	private static void setActive(Metadata rule, boolean active) {
		if (rule instanceof ValidationRule)
			((ValidationRule) rule).setActive(active);
		else
			((WorkflowRule) rule).setActive(active);
	}
}
