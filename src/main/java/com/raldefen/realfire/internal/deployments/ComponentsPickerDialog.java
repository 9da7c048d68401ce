/*
 * Wraps a MetadataComparePanel in a modal OK/Cancel dialog for picking metadata components between
 * a source and a target connection. The mode chooses the title and is passed on to the panel. The
 * chosen list is read back through getSelected after OK, or through getPickerSelection while the
 * panel exists.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.realfire.internal.common.BaseDialog2;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ComponentsPickerDialog extends BaseDialog2 {

	private SfdcConn sourceConn;
	private SfdcConn targetConn;
	private ComponentsPickerMode mode;
	/**
	 * Starting selection handed to the panel. It is replaced by the panel's resources when OK is
	 * pressed and left as given on Cancel.
	 */
	private List<MetadataResource> selected;
	private MetadataComparePanel picker;

	public ComponentsPickerDialog(Shell parent, SfdcConn sourceConn, SfdcConn targetConn, List<MetadataResource> selected, ComponentsPickerMode mode) {
		super(parent, "ComponentsPickerDialog", true);

		this.sourceConn = sourceConn;
		this.targetConn = targetConn;
		this.mode = mode;
		this.selected = selected;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		String title = null;

		// Each title reads only the connection it names: upsert uses both, retrieve and view only
		// the source, and the delete modes only the target. So, as far as the title goes, the
		// unused connection may be null, as the retrieve panel's null target is.
		if (mode == ComponentsPickerMode.upsert) {
			title = "Select Components to be Deployed from "
							+ sourceConn.getExtendedName() + " -> "
							+ targetConn.getExtendedName();
		}
		else if (mode == ComponentsPickerMode.retrieve) {
			title = "Select Components to be Retrieved from "
							+ sourceConn.getExtendedName();
		}
		else if (mode == ComponentsPickerMode.pre_delete) {
			title = "Select Components to be Pre Deleted from "
							+ targetConn.getExtendedName();
		}
		else if (mode == ComponentsPickerMode.post_delete) {
			title = "Select Components to be Post Deleted from "
							+ targetConn.getExtendedName();
		}
		else if (mode == ComponentsPickerMode.packagexmlselect) {
			title = "Select Components to Add to Package.xml";
		}
		else if (mode == ComponentsPickerMode.view) {
			title = "View Components of " + sourceConn.getExtendedName();
		}
		else if (mode == ComponentsPickerMode.compare) {
			title = "Compare Components";
		}
		else {
			title = "Select Components";
		}

		setTitle(title);

		Composite area = (Composite) super.createDialogArea(parent);

		picker = new MetadataComparePanel(area, sourceConn, targetConn, selected, mode, null);

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1200, 1000);
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed closes the dialog, because closing disposes the panel's
		// widgets.
		selected = picker.getResources();

		super.okPressed();
	}

	public List<MetadataResource> getSelected() {
		return selected;
	}

	/**
	 * Asks the panel on every call, so it needs the panel built by createDialogArea.
	 */
	public List<MetadataResource> getPickerSelection() {
		return picker.copyResources();
	}
}
