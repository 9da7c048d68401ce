/*
 * Shows a debug log's summary in a resizable split of two panes, weighted 1 to 2: a category
 * summary and timeline, and a sortable table of statistics per event type. Both panes read the
 * same content object. `refresh` reloads the event type statistics into the table and then asks
 * the category view to refresh itself.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;
import com.raldefen.realfire.internal.debuglogs.model.EventTypeStat;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DebugLogSummaryWidget extends SubscribedPanel {

	private DebugLogContent content;
	private DataTableWidget<EventTypeStat> eventTypeTable;
	private CategorySummaryView categorySummary;

	public DebugLogSummaryWidget(Composite parent, DebugLogContent content) {
		super(parent, SWT.NONE);

		this.content = content;

		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 3;
		gridLayout.marginWidth = 3;

		setLayout(gridLayout);

		// Children are added in creation order, so the category panel takes the first weight and
		// the table takes the second.
		var sashForm = new ResizableSplitPane(this, 513);
		sashForm.setLayoutData(Utils.fillGridData());
		buildCategoryPanel(sashForm);
		buildEventTypeTable(sashForm);

		// Set only after both panes exist, because SWT's `SashForm` needs one weight per child.
		sashForm.setWeights(new int[] { 1, 2 });
	}

	private void buildCategoryPanel(Composite parent) {
		var panel = new SubscribedPanel(parent);

		var label = new Label(panel, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label.setText("Log Category Summary and Timeline");

		categorySummary = new CategorySummaryView(panel, content);
		categorySummary.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	}

	private void buildEventTypeTable(SashForm parent) {
		var panel = new SubscribedPanel(parent);

		var label = new Label(panel, SWT.WRAP);
		label.setText("Event Types Summary");

		var builder = new DataTableBuilder<EventTypeStat>();
		builder.setSortable(true);

		// The tooltip comes from reference data looked up by the event type name; an unknown type
		// gets no tooltip.
		builder.addColumn("Event Type", ColumnType.text, 250, EventTypeStat::getType) //
				.setTooltipProvider((it) -> {
					var info = SfdcRefData.INSTANCE.getLogEventTypeInfo(it.getType().name());
					return info == null ? null : info.getTooltipString();
				});

		builder.addColumn("Category", ColumnType.text, 150, (e) -> e.getType().getCategory());

		builder.addColumn("Count", ColumnType.int_, 75, EventTypeStat::getCount);
		builder.addColumn("Time Spent (ms)", ColumnType.int_, 75, EventTypeStat::getExecutionTimeMs);
		builder.addColumn("Time Spent %", ColumnType.int_, 75, EventTypeStat::getExecutionTimePercent);

		eventTypeTable = new DataTableWidget<EventTypeStat>(panel, builder);
		// Statistics are loaded once at build time; later content changes appear only after
		// `refresh`.
		refreshEventTypes();
	}

	private void refreshEventTypes() {
		// Takes the statistics list from the content on every call, so each `refresh` shows what
		// the content returns at that moment.
		eventTypeTable.setItems(content.getEventTypeStats());
		eventTypeTable.refresh();
	}

	/**
	 * Left empty so that SWT's default check does not reject this subclass.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * Updates the event type table first, then the category summary view.
	 */
	public void refresh() {
		refreshEventTypes();
		categorySummary.refresh();
	}
}
