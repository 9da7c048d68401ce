/*
 * Modal dialog showing the access held by a list of Profiles/Permsets. It sets a title and a
 * message naming them, then places a ProsetAccessPanel built from the same connection and list in
 * its content area, with a single Close button.
 */
package com.raldefen.realfire.internal.manageprosets;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ProsetAccessDialog extends BaseDialog2 {

	private List<Proset> profiles;
	private ProsetAccessPanel accessGrid;
	private SalesforceConnection connection;

	public ProsetAccessDialog(Shell shell, SalesforceConnection conn, List<Proset> profiles) {
		super(shell, ProsetAccessDialog.class.getSimpleName(), true, true);
		this.connection = conn;
		this.profiles = profiles;
	}

	@Override
	protected Point getRfeInitialSize() {
		// Initial size of 450 by 300 pixels for the base dialog.
		return new Point(450, 300);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Profiles/Permsets Access");
		// Names are joined with ", ", so prosets named A and B give "Viewing access for A, B", and
		// an empty list leaves only the prefix.
		setMessage("Viewing access for " + profiles.stream().map(p -> p.getName()).collect(Collectors.joining(", ")));

		Composite container = (Composite) super.createDialogArea(parent);
		accessGrid = new ProsetAccessPanel(container, connection, profiles);
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
}
