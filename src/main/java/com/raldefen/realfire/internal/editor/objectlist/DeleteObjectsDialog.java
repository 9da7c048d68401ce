/*
 * Shows the chosen objects as a read-only list with a purge checkbox and, after a second
 * confirmation, deletes them with a single delete call that rolls back on error. The delete and a
 * request for the connection's object list run inside one progress run. The dialog closes only
 * when both succeed; after a refusal or any failure it stays open.
 */
package com.raldefen.realfire.internal.editor.objectlist;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Lists the custom objects to delete and deletes them all or none with one destructive deploy,
 * optionally purging them.
 */
public class DeleteObjectsDialog extends BaseDialog2 {

	private final SalesforceConnection connection;
	private final List<SobjectSummary> objects;
	private Button purgeButton;

	public DeleteObjectsDialog(Shell parentShell, SalesforceConnection connection, List<SobjectSummary> objects) {
		super(parentShell, "DeleteObjectsDialog", true, true);
		this.connection = connection;
		this.objects = objects;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Delete " + objects.size() + " Object(s)");
		setMessage("The following objects and all their records will be deleted from " + connection.getName());
		Composite area = (Composite) super.createDialogArea(parent);
		// One line per object, label then API name in parentheses, for example Invoice
		// (Invoice__c).
		Text list = new Text(area, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL);
		list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		list.setText(Dtils.join(objects.stream().map(o -> o.getUILabel() + " (" + o.getName() + ")")
				.collect(Collectors.toList()), "\n"));
		// Created here and read in okPressed, so okPressed relies on the dialog area having been
		// built.
		purgeButton = new Button(area, SWT.CHECK);
		purgeButton.setText("Purge Objects");
		return area;
	}

	@Override
	protected void okPressed() {
		// Declining returns without closing, so the user can still cancel or change the purge
		// choice.
		if (!Utils.askQuestion("Delete Objects?", "Are you sure you want to delete " + objects.size()
				+ " object(s)? This can't be undone from here.")) {
			return;
		}
		List<String> names = objects.stream().map(SobjectSummary::getName).collect(Collectors.toList());
		DeployOptions options = new DeployOptions();
		// With rollback on error, a failure on any one object leaves all of them in place.
		options.setRollbackOnError(true);
		options.setPurgeOnDelete(purgeButton.getSelection());
		// Any exception in the run, including the BusinessException below, ends with the default
		// false, so the dialog is not closed.
		boolean deleted = Utils.getOrDefault(() -> Utils.runWithProgressDialog("Deleting Objects...", IProgressMonitor.UNKNOWN, monitor -> {
			DeployResult result = connection.getMetadataService().delete(MetadataType.CustomObject, names, options, monitor);
			if (!result.isSuccess()) {
				throw new BusinessException(result.getErrorDetails());
			}
			// Asked for only after a successful delete and before returning true; if this call
			// throws, the result is still false.
			connection.getSobjectsList(true);
			return true;
		}), false);
		if (deleted) {
			Utils.showInfo("Objects Deleted", names.size() + " object(s) have been deleted.");
			super.okPressed();
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Delete Objects", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 450);
	}
}
