/*
 * Shows a caller-supplied list of records in a table built from the given DataTableBuilder and
 * hands back the rows the user chose. OK and a double click both go through okPressed, which
 * refuses an empty selection, so the dialog only closes with OK once at least one row is picked.
 * Callers read the choice with getSelectedRecords after the dialog returns.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user pick records from a table; a double click picks the record and closes with OK.
 */
public class RecordSelectionDialog extends BaseDialog2 {
	private String title;
	private String message;
	private DataTableBuilder<SfdcRecord> builder;
	private List<SfdcRecord> records;
	private DatatableViewer<SfdcRecord> table;
	/**
	 * Starts empty and is replaced only in okPressed, so after a cancel it is either this empty
	 * list or the empty selection of a refused OK.
	 */
	private List<SfdcRecord> selectedRecords = new ArrayList<>();

	public RecordSelectionDialog(Shell shell, String title, String message, DataTableBuilder<SfdcRecord> builder,
			List<SfdcRecord> records) {
		super(shell, "RecordSelectionDialog", true);
		this.title = title;
		this.message = message;
		this.builder = builder;
		this.records = records;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		table = new DatatableViewer<>(new SubscribedComposite(container), builder);
		table.setItems(records);
		table.getViewer3().addDoubleClickListener(e -> okPressed());

		// A null title or message shows as empty text.
		setTitle(Dtils.emptyIfNull(title));
		setMessage(Dtils.emptyIfNull(message));
		return container;
	}

	@Override
	protected void okPressed() {
		selectedRecords = table.getSelectedItems();
		if (selectedRecords.isEmpty()) {
			setErrorMessage("Select a record");
			return;
		}
		super.okPressed();
	}

	@Override
	protected Point getRfeInitialSize() {
		// Width 900 and height 500, in pixels.
		return new Point(900, 500);
	}

	public List<SfdcRecord> getSelectedRecords() {
		return selectedRecords;
	}
}
