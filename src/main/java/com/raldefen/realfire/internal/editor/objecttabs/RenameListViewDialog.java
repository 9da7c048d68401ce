/*
 * Shows editable label and developer name fields filled from the list view and, on OK, applies
 * only what changed. A label change reads the view's metadata by its full name, sets the new label
 * on each returned entry and deploys them; a developer name change then renames the component.
 * Both steps and a list view reload share one progress run, and a failed deploy result stops the
 * run through check.
 */
package com.raldefen.realfire.internal.editor.objecttabs;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ListView;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.ui.Utils;
import com.sforce.soap.metadata.Metadata;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Changes the label and the developer name of a list view through the metadata API; the object's
 * list views are fetched again afterwards.
 */
public class RenameListViewDialog extends BaseDialog2 {

	private final SalesforceConnection connection;
	private final SobjectSummary object;
	private final ListView listView;
	private Text labelText;
	private Text nameText;

	public RenameListViewDialog(Shell parentShell, SalesforceConnection connection, SobjectSummary object, ListView listView) {
		super(parentShell, "RenameListViewDialog", true);
		this.connection = connection;
		this.object = object;
		this.listView = listView;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Rename List View " + listView.getLabel());
		Composite area = (Composite) super.createDialogArea(parent);
		Composite form = new Composite(area, SWT.NONE);
		form.setLayout(Utils.createGridLayout(2, 5, 5));
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new Label(form, SWT.NONE).setText("Label");
		labelText = new Text(form, SWT.BORDER);
		labelText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		labelText.setText(listView.getLabel());
		new Label(form, SWT.NONE).setText("Developer Name");
		nameText = new Text(form, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		nameText.setText(listView.getDeveloperName());
		return area;
	}

	@Override
	protected void okPressed() {
		String label = labelText.getText().trim();
		String name = nameText.getText().trim();
		// Both values are trimmed first, so a field of spaces counts as blank; the error shows in
		// the dialog and it stays open.
		if (Dtils.isBlank(label) || Dtils.isBlank(name)) {
			setErrorMessage("Label and Developer Name are required");
			return;
		}
		// The full name is object name, dot, current developer name, for example Account.MyView.
		String oldName = object.getName() + "." + listView.getDeveloperName();
		boolean done = Utils.getOrDefault(() -> Utils.runWithProgressDialog("Renaming List View...", IProgressMonitor.UNKNOWN, monitor -> {
			// The label is updated before any rename because the lookup uses the old full name,
			// which would no longer match after renaming.
			if (!label.equals(listView.getLabel())) {
				List<Metadata> views = connection.getMetadataService().listComponents(MetadataType.ListView,
						Dtils.listOf(oldName), monitor);
				views.forEach(v -> ((com.sforce.soap.metadata.ListView) v).setLabel(label));
				check(connection.getMetadataService().deployMetadata(MetadataType.ListView, views, monitor));
			}
			if (!name.equals(listView.getDeveloperName())) {
				// Renaming MyView to AllOpen on Account sends the pair Account.MyView to
				// Account.AllOpen.
				check(connection.getMetadataService().rename(MetadataType.ListView,
						Dtils.listOf(new Pair<>(oldName, object.getName() + "." + name))));
			}
			// Runs even when nothing changed, and only after both steps succeeded, since a failed
			// check throws before it is reached.
			connection.getListViews(object.getName(), true, monitor);
			return true;
		}), false);
		if (done) {
			super.okPressed();
		}
	}

	/**
	 * Turns an unsuccessful deploy result into a BusinessException carrying its error details,
	 * which ends the progress run with done left false.
	 */
	private static void check(DeployResult result) {
		if (!result.isSuccess()) {
			throw new BusinessException(result.getErrorDetails());
		}
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(500, 250);
	}
}
