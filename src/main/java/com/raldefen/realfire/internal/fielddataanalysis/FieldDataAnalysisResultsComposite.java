/*
 * Shows the stored results of one analysis run in a resizable split view. The left side is a table
 * of per-field statistics for the run, tinted by how often each field is populated. Selecting a
 * row calls onFieldsSelected, which stores the first selected field and its connection metadata in
 * selectedField and sobjectField. The right side then shows either a placeholder or a values table
 * built by buildValuesTable and filled by collectValues. Both of those read the two shared fields,
 * so they must be set before either runs.
 */
package com.raldefen.realfire.internal.fielddataanalysis;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaField;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaJob;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaResult;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaRun;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class FieldDataAnalysisResultsComposite extends ConnectionPanel {
	
	private DataTableWidget<FdaField> fieldsTable;
	/**
	 * First row of the current selection, or null. The values-table lambdas read it each time they
	 * render.
	 */
	private FdaField selectedField;
	/**
	 * Connection metadata for selectedField, used for its picklist definitions.
	 */
	private SobjectField sobjectField;
	private DataTableWidget<String> valuesTable;
	/**
	 * Right-hand pane. Its children are disposed and rebuilt on every selection change.
	 */
	private Composite valuesContainer;
	private FdaRun run;
	private FdaJob job;
	private SalesforceConnection connection;
	private FdaResult result;
	
	public FieldDataAnalysisResultsComposite(Composite parent, FdaRun r) {
		super(parent, ConnectionService.INSTANCE.findById(r.getConnId()));
		
		this.run = r;
		this.connection = ConnectionService.INSTANCE.findById(r.getConnId());
		
		this.job = FdaJobStore.INSTANCE.findJob(r.getJobId());
		
		// Runs before loadResult, which needs fieldsTable to exist.
		createWrapper(this);
		loadResult();
	}

    private void createWrapper(Composite parent) {

        ResizableSplitPane wrapper = new ResizableSplitPane(parent, SWT.HORIZONTAL);

        SubscribedComposite fieldsComp = new SubscribedComposite(wrapper, SWT.NONE);

        Toolbar toolbar = new Toolbar(fieldsComp);
        // Refresh re-reads the result from the store, not from the server.
        toolbar.addRefreshAction(()-> loadResult());
        toolbar.onFilter((str) -> this.fieldsTable.applyFilter(str));
        toolbar.setOnSelectMatch((str) -> this.fieldsTable.selectMatching(str));
        toolbar.addFilterBox();
        toolbar.finish();

        DataTableBuilder<FdaField> tableBuilder = new DataTableBuilder<>();
        tableBuilder.setName(getClass().getCanonicalName() + ".fields.v3");
        tableBuilder.setTitle("Fields");
        // Keeps the toolbar's filter box in step when the table sets its own filter.
        tableBuilder.setFilterListener((filter) -> toolbar.setFilterText(filter));
        tableBuilder.setSelectionHandler((li) -> onFieldsSelected(li));
        tableBuilder.setSearchable(false);
        tableBuilder.setMultiSelect(true);

        // Tints each row by its populated share of analyzed records. The analyzed count is passed
        // as the total.
        tableBuilder.setBackgroundColor((r)-> {
        	return toColor(computePercent(r.getAnalyzedCount(), r.getPopulatedCount()));
        });
        tableBuilder.addColumn("Object", ColumnType.text, 100, (r) -> r.getSobjectName());
        tableBuilder.addColumn("Field Label", ColumnType.text, 150, (r) -> r.getFieldLabel());
        tableBuilder.addColumn("Field Name", ColumnType.text, 150, (r) -> r.getFieldName());
        tableBuilder.addColumn("Type", ColumnType.text, 200, (r) -> r.getFieldType());
        tableBuilder.addColumn("Analyzed Records", ColumnType.number, 75, (r) -> r.getAnalyzedCount());
        tableBuilder.addColumn("Deep Analyzed", ColumnType.boolean_, 75, (r) -> r.isDeepAnalyzed());
        tableBuilder.addColumn("Populated", ColumnType.number, 75, (r) -> r.getPopulatedCount());
        tableBuilder.addColumn("Populated %", ColumnType.percent, 75, (r) -> computePercent(r.getAnalyzedCount(), r.getPopulatedCount()));
        tableBuilder.addColumn("Default", ColumnType.number, 75, (r) -> r.getDefaultCount());
        tableBuilder.addColumn("Default %", ColumnType.percent, 75, (r) ->computePercent(r.getAnalyzedCount(), r.getDefaultCount()));
        tableBuilder.addColumn("Distinct", ColumnType.number, 75, (r) -> r.getDistinctCount());
        tableBuilder.addColumn("Distinct %", ColumnType.percent, 75, (r) ->computePercent(r.getAnalyzedCount(), r.getDistinctCount()));
        tableBuilder.addColumn("Min Length", ColumnType.number, 100, (r) -> r.getMinLength());
        tableBuilder.addColumn("Max Length", ColumnType.number, 100, (r) -> r.getMaxLength());
        tableBuilder.addColumn("Min Value", ColumnType.number, 100, (r) -> r.getMinValue());
        tableBuilder.addColumn("Max Value", ColumnType.number, 100, (r) -> r.getMaxValue());
        tableBuilder.addColumn("Earliest", ColumnType.datetime, 200, (r) -> r.getEarliestValue());
        tableBuilder.addColumn("Latest", ColumnType.datetime, 200, (r) -> r.getLatestValue());
        tableBuilder.addColumn("First Record Created Date", ColumnType.datetime, 200, (r) -> r.getFirstCreated());
        tableBuilder.addColumn("Last Record Created Date", ColumnType.datetime, 200, (r) -> r.getLastCreated());
        tableBuilder.addColumn("First Record Modified Date", ColumnType.datetime, 200,
                (r) -> r.getFirstModified());
        tableBuilder.addColumn("Last Record Modified Date", ColumnType.datetime, 200, (r) -> r.getLastModified());
        tableBuilder.addColumn("Field Created By", ColumnType.text, 100, (r) -> r.getFieldCreatedBy());
        tableBuilder.addColumn("Field Created Date", ColumnType.datetime, 175, (r) -> r.getFieldCreatedDate());
        tableBuilder.addColumn("Field Modified By", ColumnType.text, 100, (r) -> r.getFieldModifiedBy());
        tableBuilder.addColumn("Field Modified Date", ColumnType.datetime, 175, (r) -> r.getFieldModifiedDate());

        this.fieldsTable = new DataTableWidget<>(fieldsComp, tableBuilder);

        valuesContainer = new SubscribedComposite(wrapper);

        // Fields pane gets three parts of the width and the values pane gets one.
        wrapper.applyWeights(3, 1);

        // Starts with the placeholder because no field is selected yet.
        showFieldsPlaceholder();
    }

	private void loadResult() {
		// Loads by the run's job id and run id, replacing the table rows. Earlier selection state
		// is not cleared here.
		this.result = FdaJobStore.INSTANCE.loadResult(run.getJobId(), run.getId());
        this.fieldsTable.setItems(this.result.getFields());
	}

	private Color toColor(Double percent) {
		// Thresholds: a percent of 5 gives the light error color, 30 gives the warning color, and
		// 75 returns null, which leaves the default background.
		if (percent < 10d)
			return UIResources.getColorErrorLight();
		if (percent < 50d)
			return UIResources.getColorWarning();
		return null;
	}

	// Percentage of count relative to total; 0 when total is missing or zero or count is missing
	private Double computePercent(Integer total, Integer count) {
		if (total == null || total == 0 || count == null)
			return 0d;
		// The helper receives count first and total second, the reverse of this method's order.
		return Utils.percentChangeBoxed(count, total);
	}

	private void showFieldsPlaceholder() {
        // Disposes the old content first, and layout() then makes the new panel visible.
        Utils.disposeChildren(valuesContainer);
        new MessagePanel(valuesContainer, "Either no field is selected or the field is not deep analyzed");
        valuesContainer.layout();
	}

	private void buildValuesTable() {
		Utils.disposeChildren(valuesContainer);

        new Label(valuesContainer, SWT.NONE).setText("Field Values - " + selectedField.getFieldName());

        Toolbar toolbar = new Toolbar(valuesContainer);
        toolbar.onFilter((s) -> this.valuesTable.applyFilter(s));
        toolbar.addFilterBox();
        toolbar.finish();

        DataTableBuilder<String> tableBuilder = new DataTableBuilder<>();
        tableBuilder.setName(getClass().getCanonicalName() + ".values");
        tableBuilder.setTitle("Values");
        tableBuilder.setFilterListener((filter) -> toolbar.setFilterText(filter));
        tableBuilder.setSearchable(false);
        tableBuilder.setMultiSelect(true);
        tableBuilder.setBackgroundColor((r) -> {
        	// "__all__" is the key passed for counts across all record types. A value with no
        	// count is treated as zero, so it gets the error tint.
        	Integer count = selectedField.getValueCount("__all__", r);
        	Double percent = computePercent(selectedField.getAnalyzedCount() , Dtils.zeroIfNull(count));
        	return toColor(percent);
        });
        tableBuilder.addColumn("Value", ColumnType.text, 150, (r) -> r);

        SobjectField field = connection.getObjectDetails(selectedField.getSobjectName())
                .getField(selectedField.getFieldName());
        // The Undefined and Default columns appear only for picklist-based fields. Undefined marks
        // values found in the data that the field's picklist does not define.
        if (field.isTypePicklistBased()) {
            tableBuilder.addColumn("Undefined", ColumnType.boolean_, 50, (r) -> isPicklistValue(r) == false);
            tableBuilder.addColumn("Default", ColumnType.boolean_, 50, (r) -> isDefaultPicklistValue(r));
        }
        tableBuilder.addColumn("Populated", ColumnType.int_, 75,
                (r) -> Dtils.zeroIfNull(this.selectedField.getValueCount("__all__", r)));
        tableBuilder.addColumn("Populated %", ColumnType.percent, 75,
        		(r) -> computePercent(this.selectedField.getAnalyzedCount(), Dtils.zeroIfNull(this.selectedField.getValueCount("__all__", r))));
        // Adds one column per record type name. Each lambda captures its own rtName, so every
        // column reads counts for its own record type.
        for (String rtName : this.selectedField.getRecordTypeNames()) {
            tableBuilder.addColumn("RT: " + rtName, ColumnType.int_, 100,
                    (r) -> Dtils.zeroIfNull(this.selectedField.getValueCount(rtName, r)));
        }

        this.valuesTable = new DataTableWidget<>(valuesContainer, tableBuilder);

        valuesContainer.layout();
	}

	private void onFieldsSelected(List<FdaField> fields) {
		
		// Only the first selected row matters, even though the table allows multi-select. An empty
		// or null selection clears both shared fields.
		if(fields == null || fields.isEmpty()) {
			this.selectedField = null;
			this.sobjectField = null;
		}else {
			this.selectedField = fields.get(0);
			this.sobjectField = connection.getObjectDetails(selectedField.getSobjectName())
					.getField(selectedField.getFieldName());
		}
		
		// Fields that were not deep analyzed have no values to list, so they get the placeholder.
		if (this.selectedField == null || this.selectedField.isDeepAnalyzed() == false) {
			showFieldsPlaceholder();
		} else {
			// The table must be rebuilt before items are set, because its columns depend on the
			// field type and record types.
			buildValuesTable();
            this.valuesTable.setItems(new ArrayList<>());
            this.valuesTable.setItems(collectValues());
		}
	}

	private List<String> collectValues() {
		List<String> list = selectedField.getValuesList();

		// For picklist fields, defined values missing from the data are appended, so they show
		// with zero counts. The whole list is then sorted. Example: data [B, A] with picklist A
		// and C gives [A, B, C], where C has count 0 and B is marked Undefined. Other field types
		// keep the result's order.
		if (sobjectField.isTypePicklistBased()) {
			for (PicklistValue pv : this.sobjectField.getPicklistValues()) {
				if (list.contains(pv.getValue()) == false) {
					list.add(pv.getValue());
				}
			}

			Collections.sort(list);
		}

		return list;
	}

	private boolean isDefaultPicklistValue(String str) {
		PicklistValue pv = this.sobjectField.getPicklistValue(str);
		// A value the picklist does not define is never reported as the default.
		return pv == null ? false : pv.isDefaultValue();
	}

	private boolean isPicklistValue(String str) {
		// True only when the field's picklist metadata defines this exact value.
		if (this.sobjectField.getPicklistValue(str) != null)
			return true;

		return false;
	}
}
