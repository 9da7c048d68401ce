/*
 * Opens a dialog where the user types a formula and previews its effect on the given rows in a
 * read-only table before confirming. Each edit restarts a debounced evaluation that runs one
 * second after the last change. Evaluation builds copies of the input rows, runs the formula
 * against every field of every copy and displays the copies. OK stores the formula text for
 * getFormula, but only when it is not blank.
 */
package com.raldefen.realfire.internal.view.grid;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.TextViewerWidget;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.formula.FormulaEvaluator;
import com.github.underscore.$;
import com.github.underscore.Function;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class FormulaDialog extends BaseDialog2 {

	private TextViewerWidget formulaInput;

	private List<Field> fields;
	/**
	 * displayRows refers to the input rows until a formula has been evaluated, and then to the
	 * evaluated copies.
	 */
	private List<Map<String, Object>> originalRows;
	private List<Map<String, Object>> displayRows;

	private DatatableViewer<Map<String, Object>> table;
	/**
	 * Shared by every modify event, so a burst of keystrokes leads to a single evaluation.
	 */
	private Function<Void> debouncedEvaluate;

	// final results
	private String formula;

	public FormulaDialog(Shell parentShell, List<Field> fields, List<Map<String, Object>> rows) {
		super(parentShell, FormulaDialog.class.getSimpleName(), true);
		this.fields = fields;
		this.originalRows = rows;

		this.displayRows = originalRows;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Set Cells To Formula");

		Composite composite = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(composite, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		new HelpLabel(container, "Formula", "specify the formula to be applied to each cell").setLayoutData(UiHelper.horizontalFillData());
		formulaInput = new TextViewerWidget(container, true, false, true,  EditorLanguage.java);

		// The debounced call is sent to the UI thread through asyncExec and skipped if the dialog
		// has already closed.
		debouncedEvaluate = $.debounce(() -> {
			UiHelper.asyncExec(() -> {
				if (getShell() == null || getShell().isDisposed()) {
					return;
				}
				evaluateFormula();
			});
			return null;
		}, 1000);

		formulaInput.addModifyListener(listener -> {
			debouncedEvaluate.apply();
		});

		new HelpLabel(container, "Result", "As you type the formula, evaluates it for one of the selected cell and shows the results").setLayoutData(UiHelper.horizontalFillData());

		// The table must exist before refreshTable, because refreshTable reads the table field.
		buildColumns(container);
		refreshTable();
		return composite;
	}

	private void refreshTable() {
		table.setItems(displayRows);
	}

	private void buildColumns(Composite container) {
		DataTableBuilder<Map<String, Object>> config = new DataTableBuilder<>();
		config.setEditable(false);

		for (Field f : fields) {
			// Adds one fixed 200-pixel column per field, each reading the row map by field name.
			config.addColumn(f.getName(), ColumnType.fromType(f.getType()), 200, rec -> rec.get(f.getName()));
		}

		table = new DatatableViewer<Map<String, Object>>(container, config);
	}

	private void evaluateFormula() {
		// A blank formula restores the input rows without evaluating anything.
		if(Dtils.isBlank(formulaInput.getText())) {
			displayRows = originalRows;
			refreshTable();
			return;
		}

		String formula = formulaInput.getText();

		UiHelper.runWithProgress("Evaluating...", (IProgressMonitor monitor) -> {
			try {
				// evaluate on deep copies so the original rows stay untouched
				displayRows = Dtils.mapValues(Dtils.listOf(originalRows), r -> {
					return (Map<String, Object>) JsonMapper.INSTANCE.deepClone(r);
				});

				for (Map<String, Object> row : displayRows) {
					for (Field f : fields) {
						// Fields are rewritten one by one in the same row map. With fields [A, B],
						// the evaluation of B already sees the new value of A.
						Object newValue = FormulaEvaluator.instance.evaluate(formula, row, f, row.get(f.getName()));
						row.put(f.getName(), newValue);
					}
				}

				UiHelper.asyncExec(() -> {
					setErrorMessage(null);
					refreshTable();
				});
			} catch (Exception e) {
				// On failure the error message is shown and the table is not refreshed, so the
				// previous preview stays on screen.
				UiHelper.asyncExec(() -> setErrorMessage(e.getMessage()));
			}
		});
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		this.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

		// The two extra buttons use custom ids and only open documentation pages in the browser.
		this.createButton(parent, 999, "Functions List", false).addSelectionListener(UiHelper.selectionListener(e -> {
			UiHelper.openUrl("https://docs.example/formulas-apis/formulaglobalfunctions");
		}));

		this.createButton(parent, 998, "Formulas Docs", false).addSelectionListener(UiHelper.selectionListener(e -> {
			UiHelper.openUrl("https://docs.example/formulas/");
		}));
	}

	@Override
	protected void okPressed() {
		// The text is stored before it is checked, and a blank formula keeps the dialog open with
		// an error.
		this.formula = formulaInput.getText();
		if(Dtils.isBlank(formula)) {
			setErrorMessage("Please enter formula and try again");
			return;
		}

		super.okPressed();
	}

	public String getFormula() {
		return formula;
	}
}
