/*
 * Shows a list of items in a DatatableViewer built from a given table builder, inside a dialog
 * that has a title, a message and a single Close button. The constructor only stores its
 * arguments, and the viewer is created when the dialog area is built.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DatatableViewerDialog<T> extends BaseDialog2 {

	private DatatableViewer<T> table;
	private DataTableBuilder<T> builder;
	private List<T> items;
	private String message;
	private String title;
	
	public DatatableViewerDialog(Shell shell,  String title, String message, DataTableBuilder<T> builder, List<T> items) {
		super(shell, "DatatableViewerDialog", true);
		this.title = title;
		this.message = message;
		this.builder = builder;
		this.items = items;
	}



	@Override
	protected Control createDialogArea(Composite panel) {
		Composite container = (Composite)super.createDialogArea(panel);
		
		SubscribedComposite contents = new SubscribedComposite(container); 
		
		table = new DatatableViewer<>(contents, builder);
		// Items are set as soon as the viewer exists, using the list reference passed to the
		// constructor.
		table.setItems(items);
		
		// A null title or message is turned into an empty string before it is shown.
		setTitle(Dtils.emptyIfNull(title));
		setMessage(Dtils.emptyIfNull(message));
		
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button uses the OK id with a Close label, so pressing it follows the dialog's
		// OK path.
		createButton(parent, OK, IDialogConstants.CLOSE_LABEL, true);
	}



	@Override
	protected Point getRfeInitialSize() {
		// Fixed starting size of 800 by 600 pixels.
		return new Point(800, 600);
	}
	
	

}
