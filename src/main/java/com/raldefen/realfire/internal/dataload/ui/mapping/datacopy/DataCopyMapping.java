/*
 * Builds the tab content for one run's data copy steps. createWidget fills a step table from the
 * run and subscribes to run updates. onRunUpdated swaps in the newer run and reloads the table on
 * the UI thread. The run field is shared between the event handler and the getName and equality
 * methods, so all of them see the latest run.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.datacopy;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.ProcessingStats;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.event.Event2;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.event.Subscriptions;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input showing the data copy steps of one dataload run: the objects each step copies,
 * its status and counts. The table follows the run's update events.
 */
public class DataCopyMapping extends WidgetedEditorInput {
	private DataloadRun run;

	public DataCopyMapping(DataloadRun run) {
		this.run = run;
	}

	@Override
	public String getName() {
		// Falls back to the dataload id when the run carries no dataload object.
		String name = run.getDataload() == null ? run.getDataload_id() : run.getDataload().getName();
		// emptyIfNull keeps a missing name from printing as "null". For example, name "Accounts"
		// and run 3 give "Data Copy Status - Accounts #3".
		return "Data Copy Status - " + Dtils.emptyIfNull(name) + " #" + run.getRun_num();
	}

	@Override
	public String getToolTipText() {
		return getName();
	}

	@Override
	public Control createWidget(Composite parent) {
		SubscribedPanel panel = new SubscribedPanel(parent, SWT.NONE);

		DataTableBuilder<DataloadStep> builder = new DataTableBuilder<>();
		builder.setName(getClass().getCanonicalName());
		builder.addColumn("Step#", 50, s -> s.getIndex());
		builder.addColumn("Step Name", 150, s -> s.getName());
		builder.addColumn("Objects", 300, s -> objects(s));
		builder.addColumn("Status", 100, s -> s.getRun_status(), s -> ImageProvider.getObjectImage(s));
		builder.addColumn("Message", 250, s -> s.getRun_message());
		builder.addNumericColumn("Total", 60, s -> stat(s, ProcessingStats::getTotal));
		builder.addNumericColumn("Done", 60, s -> stat(s, ProcessingStats::getDone));
		builder.addNumericColumn("Success", 60, s -> stat(s, ProcessingStats::getSuccess));
		builder.addNumericColumn("Errors", 60, s -> stat(s, ProcessingStats::getErrors));
		builder.addNumericColumn("Skipped", 60, s -> stat(s, ProcessingStats::getSkipped));
		DataTableWidget<DataloadStep> table = new DataTableWidget<>(panel, builder);
		table.setItems(dataCopySteps(run));

		Subscriptions subs = new Subscriptions();
		// The subscription is tied to the panel's lifetime: disposing the panel unsubscribes, so
		// no events reach a disposed table.
		subs.subscribe(EventType.DataloadRun_Updated, e -> onRunUpdated(e, table));
		panel.addDisposeListener(e -> subs.unsubscribe());
		return panel;
	}

	private void onRunUpdated(Event2 event, DataTableWidget<DataloadStep> table) {
		// Events whose data is not a DataloadRun, or that belong to another run id, are ignored.
		if (!(event.getData() instanceof DataloadRun updated) || !Objects.equals(updated.getId(), run.getId()))
			return;
		// The field is replaced on the event's thread. The UI runnable reads it when it executes,
		// so it shows the newest run.
		run = updated;
		Utils.runInUiThread(() -> {
			// The panel may be disposed between the event and the moment the runnable executes.
			if (!table.isDisposed())
				table.setItems(dataCopySteps(run));
		});
	}

	private static List<DataloadStep> dataCopySteps(DataloadRun run) {
		// A run without a dataload shows an empty table.
		if (run.getDataload() == null)
			return new ArrayList<>();
		// Only steps whose type reports data copy are kept, in their existing order.
		return run.getDataload().getSteps().stream().filter(s -> s.getType().isDataCopy()).collect(Collectors.toList());
	}

	private static String objects(DataloadStep step) {
		if (step.getMapping() == null)
			return "";
		// Each entry shows its input field, plus " -> output" only when the output is non-blank
		// and differs ignoring case. For example, Account/account gives "Account", and
		// Account/Acct gives "Account -> Acct".
		return step.getMapping().getEntries().stream()
				.map(e -> e.getInput_field() + (Dtils.isBlank(e.getOutput_field()) || e.getOutput_field().equalsIgnoreCase(e.getInput_field())
						? "" : " -> " + e.getOutput_field()))
				.collect(Collectors.joining(", "));
	}

	private static Integer stat(DataloadStep step, Function<ProcessingStats, Integer> value) {
		// Steps without stats leave every count cell empty.
		return step.getStats() == null ? null : value.apply(step.getStats());
	}

	@Override
	public boolean equals(Object obj) {
		// Two inputs are equal when their runs share an id, even if they are different run
		// instances. A null id equals a null id, and hashCode stays consistent with this.
		return obj instanceof DataCopyMapping other && Objects.equals(run.getId(), other.run.getId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(run.getId());
	}

}
