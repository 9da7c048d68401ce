/*
 * Shows a toolbar to pick, edit and manage profiles, a read-only summary line, and a panel that
 * holds a prompt until Compare is pressed. After Compare, the panel holds a split pane with a
 * record-by-field cross table above a source/target diff viewer. runComparison fetches data
 * through CompareDataManager inside a progress runner, and showComparison builds the table source.
 * That source wires CompareRowProvider for cells and styles, a context menu that copies, deletes
 * or reverts cells in the model, a selection handler for the diff viewer, and export menu items.
 * comparison, rowTable, diffViewer and soqlStmt are set by a comparison run and then read by the
 * menus and exports.
 */
package com.raldefen.realfire.internal.comparedata;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.crosstable.CrossTableSource;
import com.raldefen.realfire.internal.common.crosstable.CrossTableView;
import com.raldefen.realfire.internal.common.grid.DatagridSelection;
import com.raldefen.realfire.internal.common.grid.MenuRequest;
import com.raldefen.realfire.internal.common.widgets.SelectableComboViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.comparedata.model.CompareDataProfile;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.diff.DiffViewerEditor;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.sfsql.utils.SoqlStmt;
import com.univocity.parsers.common.AbstractWriter;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;
import com.univocity.parsers.tsv.TsvWriter;
import com.univocity.parsers.tsv.TsvWriterSettings;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class CompareDataView extends SubscribedComposite {
	private Toolbar toolbar;
	private SalesforceConnection targetConnection;
	private SalesforceConnection sourceConnection;
	private Refresher progressRunner = new Refresher();
	/**
	 * Read by CompareRowProvider: when false, cells whose values merely differ get no updated
	 * style.
	 */
	boolean showUpdates = true;
	private DiffFilter diffFilter = DiffFilter.all;
	private String soql;
	private SubscribedComposite placeholderPanel;
	private CrossTableView<CompareRecord, CompareField> rowTable;
	private CrossTableSource<CompareRecord, CompareField> tableConfig;
	private CompareDataModel comparison;
	private List<String> columnNames = new ArrayList<>();
	private DiffViewerEditor diffViewer;
	private SoqlStmt soqlStmt;
	/**
	 * Chooses the export header and row shape; only side_by_side is assigned in this class.
	 */
	private CompareLayout layout = CompareLayout.side_by_side;
	private CompareDataManager compareManager = CompareDataManager.instance;
	private SelectableComboViewer<CompareDataProfile> profileList;
	private Text summaryText;
	private CompareDataProfile selectedProfile;

	public CompareDataView(Composite parent, SalesforceConnection sourceConn, SalesforceConnection targetConn,
			String soql) {
		super(parent);
		this.sourceConnection = sourceConn;
		this.targetConnection = targetConn;
		// A blank soql argument falls back to the stored "CompareDataSoql" preference.
		this.soql = Dtils.firstNotBlank(soql, Preferences.getString("CompareDataSoql"));

		buildToolbar();
		buildSummary();

		// Holds the prompt until the first comparison; each run disposes its children and puts a
		// new split pane in their place.
		placeholderPanel = new SubscribedComposite(this);
		new MessagePanel(placeholderPanel,
				"Please select a profile and click Compare. If there are no profiles, please create one.");
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	private void runComparison() {
	
		// If the current model has changed records on either side, the user must confirm before
		// they are thrown away.
		if (comparison != null && (!comparison.getChangedSourceRecords().isEmpty()
				|| !comparison.getChangedTargetRecords().isEmpty())) {
	
			boolean ok = Utils.askQuestion("Changes have been made",
					"Some changes have been made but not saved yet. Are you sure you want to discard the changes and refresh?");
			if (!ok) {
				return;
			}
		}

		// The selection is read here, before the background job starts, and the job uses this
		// field.
		selectedProfile = profileList.getSelected();

		// The job calls showComparison off the UI thread; soqlStmt is taken afterwards from the
		// statement that executeCompare parsed onto the profile.
		progressRunner.run(CompareDataView.this, "Fetching Data...", (monitor) -> {
			showComparison(compareManager.executeCompare(selectedProfile, monitor));
			soqlStmt = selectedProfile.soqlStmtSrc;
		});
	}

	/**
	 * Runs on the progress runner's thread: widget disposal and creation go through the UI-thread
	 * helpers, while the table source is assembled on the calling thread.
	 */
	private void showComparison(CompareDataModel comparison) {
		this.comparison = comparison;
		Utils.runInUiThread(() -> {
			Utils.disposeChildren(placeholderPanel);
		});

		// A new table source is built on every run, so the settings below are reapplied each time.
		tableConfig = new CrossTableSource<>();
		tableConfig.setRowHeaderWidth(25);
		tableConfig.setMaxCellWidth(400);
		tableConfig.setColumns(comparison.getColumns());
		tableConfig.setRows(comparison.getRows());

		tableConfig.setRowHeight(30);
		tableConfig.setDefaultColumnWidth(200);

		// The provider keeps a reference to this view in order to read showUpdates.
		tableConfig.setProvider(new CompareRowProvider(this, comparison));

		tableConfig.setEditable(true);
		tableConfig.setMenuPopulator(this::buildContextMenu);
		tableConfig.setSelectionHandler(selection -> {
			showDiffDialog(selection);
		});
		tableConfig.setExportMenu(menu -> {
			menu.addItem("Export Both Records as Csv", () -> exportRecords(RecordSide.both, "csv"));
			menu.addItem("Export Both Records as Tsv", () -> exportRecords(RecordSide.both, "tsv"));
			menu.addItem("Export Source Records as Csv", () -> exportRecords(RecordSide.source, "csv"));
			menu.addItem("Export Source Records as Tsv", () -> exportRecords(RecordSide.source, "tsv"));
			menu.addItem("Export Target Records as Csv", () -> exportRecords(RecordSide.target, "csv"));
			menu.addItem("Export Target Records as Tsv", () -> exportRecords(RecordSide.target, "tsv"));
		});

		// The table and the diff viewer share the split pane at weights 3 to 1, giving the table
		// three quarters of the space; diffViewer is replaced on each run.
		rowTable = Utils.callInUiThread(() -> {
			ResizableSplitPane splitPane = new ResizableSplitPane(placeholderPanel, CompareDataView.class.getCanonicalName());
			CrossTableView<CompareRecord, CompareField> table = new CrossTableView<>(splitPane, tableConfig);
			diffViewer = new DiffViewerEditor(splitPane, "Source", "Target");
			splitPane.applyWeights(3, 1);
			return table;
		});
	}

	/**
	 * Joins the model's warnings inside "Compared by (...)"; the same string serves as an export
	 * header and as a row map key, so the two must match.
	 */
	private String comparedByLabel(CompareDataModel comparison) {
		return "Compared by (" + Dtils.toSpacedCsv(comparison.getWarnings()) + ")";
	}

	/**
	 * Only the first selected row and first selected column are diffed; missing rows or columns
	 * leave the viewer unchanged.
	 */
	private void showDiffDialog(DatagridSelection selection) {

		if (!selection.hasSelection() || selection.getSelectedRows().isEmpty()) {
			return;
		}
		if (selection.getSelectedColumns().isEmpty()) {
			return;
		}

		// Selection indexes are turned back into model objects through the table.
		CompareRecord row = rowTable.getRowItem(selection.getSelectedRows().get(0));
		CompareField field = rowTable.getColumnItem(selection.getSelectedColumns().get(0));
		diffViewer.setContent(TypeUtils.toString(comparison.getSourceValue(field, row)),
				TypeUtils.toString(comparison.getTargetValue(field, row)), null);
	}

	private void buildContextMenu(MenuRequest request) {
		MenuBuilder menu = request.getMenu();

		CompareRecord row = rowTable.getRowItem(request.getRowIndex());
		CompareField col = rowTable.getColumnItem(request.getColumnIndex());

		// A click outside the cells resolves to null and yields no menu items.
		if (col == null || row == null) {
			return;
		}

		menu.addItem("View Value", () -> {
			Utils.showInfo("Cell Value: " + row.getUILabel() + " - " + col.getFieldName(),
					TypeUtils.toString(comparison.getCellValue(col, row)));
		});

		// View Error is offered only for errored cells and joins the record's errors with blank
		// lines between them.
		if (comparison.isCellErrored(col, row)) {
			menu.addItem("View Error", () -> {
				Utils.showInfo("Error Message", Dtils.join(comparison.findRecord(col, row).getErrors(), "\n\n"));
			});
		}

		menu.addSeparator();

		// Each bulk action applies the clicked column to every selected row, not to every selected
		// column, and then redraws so the cell styles update.
		menu.addItem("Copy to Source", () -> {
			for (Integer index : request.getSelection().getSelectedRows()) {
				comparison.copyToSource(col, rowTable.getRowItem(index));
			}
			rowTable.redraw();
		});

		menu.addItem("Copy to Target", () -> {
			for (Integer index : request.getSelection().getSelectedRows()) {
				comparison.copyToTarget(col, rowTable.getRowItem(index));
			}
			rowTable.redraw();
		});

		menu.addItem("Delete Source Record", () -> {
			for (Integer index : request.getSelection().getSelectedRows()) {
				comparison.deleteFromSource(col, rowTable.getRowItem(index));
			}
			rowTable.redraw();
		});

		menu.addItem("Delete Target Record", () -> {
			for (Integer index : request.getSelection().getSelectedRows()) {
				comparison.deleteFromTarget(col, rowTable.getRowItem(index));
			}
			rowTable.redraw();
		});

		menu.addItem("Revert Changes", () -> {
			for (Integer index : request.getSelection().getSelectedRows()) {
				comparison.revertCell(col, rowTable.getRowItem(index));
			}
			rowTable.redraw();
		});

	}

	/**
	 * The suggested name comes from both connection names, the statement's object, the side and
	 * the format, e.g. "comparedata-dev-to-prod-Account-source.csv"; soqlStmt is set by a
	 * completed run.
	 */
	private void exportRecords(RecordSide side, String format) {
		String fileName = Utils
				.chooseSaveFileWithExtension(
						"comparedata-" + sourceConnection.getName() + "-to-" + targetConnection.getName() + "-"
								+ soqlStmt.getSobject() + "-" + side + "." + format,
						format);
		// A blank name, as when the save dialog is cancelled, ends the export.
		if (Dtils.isBlank(fileName)) {
			return;
		}

		// All output is built in memory and written to the file in one call; the result notice is
		// posted back to the UI thread.
		sourceConnection.runWithProgress("Exporting Records...", monitor -> {
			StringWriter writer = new StringWriter();
			AbstractWriter csvWriter = createWriter(format, writer);
			csvWriter.writeHeaders(exportHeaders(side));

			for (CompareRecord row : comparison.getRows()) {
				Map<String, Object> rowMap = exportRow(side, row);
				// exportRow returns null for rows from the side that is not being exported in the
				// top-bottom layout, and those rows are skipped.
				if (rowMap != null) {
					csvWriter.writeRow(rowMap);
				}
			}
			csvWriter.flush();

			Dtils.writeFile(fileName, writer.toString());

			Utils.runInUiThread(() -> {
				ActionsManager.INSTANCE.showFileActions(new File(fileName), "Records Exported",
						"Records have been exported to file at " + new File(fileName).getAbsolutePath());
			});
		});
	}

	/**
	 * Top-bottom puts Side, the compared-by label, Diff Type and then each field name;
	 * side-by-side puts the compared-by label, Diff Type and the UI labels of the columns on the
	 * chosen side, or of all columns for both. These strings must equal the keys used in
	 * exportRow.
	 */
	private List<String> exportHeaders(RecordSide side) {
		List<String> headers = new ArrayList<>();

		if (layout.isTopBottom()) {
			headers.add("Side");
			headers.add(comparedByLabel(comparison));
			headers.add("Diff Type");
			headers.addAll(Dtils.map(comparison.getColumns(), f -> f.getFieldName()));
		} else {
			headers.add(comparedByLabel(comparison));
			headers.add("Diff Type");
			for (CompareField col : comparison.getColumns()) {
				if ((side.isSource() && col.isSource()) || (side.isTarget() && col.isTarget()) || side.isBoth()) {
					headers.add(col.getUILabel());
				}
			}
		}

		return headers;
	}

	/**
	 * In top-bottom each record belongs to one side, so a source export drops target rows and a
	 * target export drops source rows; side-by-side never returns null and picks columns by the
	 * same rule as the headers, e.g. a target export skips source columns.
	 */
	private Map<String, Object> exportRow(RecordSide side, CompareRecord row) {
		Map<String, Object> map = new HashMap<>();
		if (layout.isTopBottom()) {
			if (side.isSource() && !row.isSourceSide()) {
				return null;
			}
			if (side.isTarget() && row.isSourceSide()) {
				return null;
			}

			map.put("Side", row.isSourceSide() ? "Source" : "Target");
			map.put(comparedByLabel(comparison), row.getUILabel());
			map.put("Diff Type", comparison.getRowStatus(row));
			for (CompareField col : comparison.getColumns()) {
				map.put(col.getFieldName(), comparison.getCellValue(col, row));
			}

		} else {
			map.put(comparedByLabel(comparison), row.getUILabel());
			map.put("Diff Type", comparison.getRowStatus(row));
			for (CompareField col : comparison.getColumns()) {
				if ((side.isSource() && col.isSource()) || (side.isTarget() && col.isTarget())) {
					map.put(col.getUILabel(), comparison.getCellValue(col, row));
				} else if (side.isBoth()) {
					map.put(col.getUILabel(), comparison.getCellValue(col, row));
				}
			}
		}
		return map;
	}

	/**
	 * "tsv" in any case gives a TsvWriter; every other format falls back to CSV with default
	 * settings.
	 */
	private AbstractWriter<?> createWriter(String format, Writer stringWriter) {
		if ("tsv".equalsIgnoreCase(format)) {
			return new TsvWriter(stringWriter, new TsvWriterSettings());
		} else {
			return new CsvWriter(stringWriter, new CsvWriterSettings());
		}
	}

	private void buildToolbar() {
		toolbar = new Toolbar(this);

		toolbar.addButton(null, "Manage profiles", this::manageProfiles);
		toolbar.addCommand(null, "Edit profile", this::editSelectedProfile);

		profileList = new SelectableComboViewer<>(toolbar, loadProfiles(), null);
		// The filter keeps every item; it serves only to refresh the summary label when the combo
		// filters.
		profileList.setFilter(profile -> {
			updateProfileLabel();
			return true;
		});

		toolbar.addControlItem(profileList.getControl(), 200);

		toolbar.addAction("Compare", "Compare the data", () -> {
			runComparison();
		});

		toolbar.build();
		// A wide empty label is added after build, filling the rest of the toolbar.
		toolbar.addLabel("", 1000);
	}

	private void manageProfiles() {
		new ManageProfilesDialog(Utils.getModalShell()).open();
		// The dialog may add, copy, edit or delete profiles, so the combo is reloaded once it
		// closes.
		profileList.setItems(loadProfiles());
	}

	private void updateProfileLabel() {
		CompareDataProfile selected = profileList.getSelected();
		// No selection clears the summary line.
		summaryText.setText(selected == null ? "" : "Profile - " + selected.getInfo());
	}

	private void buildSummary() {
		summaryText = new Text(this, SWT.READ_ONLY);
		summaryText.setBackground(UIResources.getColorWidgetBg());
		summaryText.setForeground(UIResources.getColorTextFg());
		summaryText.setText("");

		summaryText.update();
		summaryText.setLayoutData(Utils.grabHorizontalGridData());
	}

	private List<CompareDataProfile> loadProfiles() {
		return Dtils.listOf(compareManager.getProfiles());
	}

	private void editSelectedProfile() {
		CompareDataProfile profile = profileList.getSelected();
		if (profile == null) {
			toolbar.showWarning("Please select a profile and try again.");
			return;
		}
	
		CompareDataProfileDialog dialog = new CompareDataProfileDialog(Utils.getModalShell(), profile);
		// Only return code 0, JFace's OK, counts as confirmation; any other result leaves the
		// profile unsaved.
		if (!Utils.isZero(dialog.open())) {
			return;
		}
	
		compareManager.onProfileUpdated(dialog.getProfile());
		profileList.setItems(loadProfiles());
	}

}
