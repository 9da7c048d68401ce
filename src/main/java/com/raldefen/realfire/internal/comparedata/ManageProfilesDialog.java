/*
 * Lists the saved profiles in a filterable table, with toolbar actions to add, copy, edit and
 * delete them. Each action goes through the shared CompareDataManager, which saves right away.
 * refreshTable then reloads the table from the manager, so what is shown always follows the stored
 * list. The toolbar's search text and the table's pattern filter are linked in both directions.
 * The dialog has one Close button, bound to the OK id.
 */
package com.raldefen.realfire.internal.comparedata;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.comparedata.model.CompareDataProfile;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ManageProfilesDialog extends BaseDialog2 {

	private DatatableViewer<CompareDataProfile> profileTable;
	private Toolbar toolbar;

	private CompareDataManager manager = CompareDataManager.instance;

	public ManageProfilesDialog(Shell parent) {
		super(parent, ManageProfilesDialog.class.getSimpleName(), true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Manage Compare Data Profiles");
		Composite composite = (Composite) super.createDialogArea(parent);

		SubscribedComposite panel = new SubscribedComposite(composite);
		buildToolbar(panel);
		buildTable(panel);

		// Called only after buildTable, because it needs profileTable.
		refreshTable();

		return composite;
	}

	private void buildToolbar(Composite parent) {
		toolbar = new Toolbar(parent);
		// The lambda reads profileTable only when a filter event fires, so it can be wired before
		// the table exists.
		toolbar.onFilter(text -> profileTable.setPatternFilter(text));
		toolbar.addNewItem(this::addProfile);
		toolbar.addCopyButton(this::copySelectedProfiles);
		toolbar.addEditItem(() -> editProfile());
		toolbar.addDeleteItem(() -> deleteSelectedProfiles());
		toolbar.build();
		toolbar.finish();
	}

	private void editProfile() {
		// Editing needs exactly one selected profile; zero or several selected profiles only show
		// a warning.
		if (profileTable.getSelectedItems().size() != 1) {
			toolbar.showWarning("Please select single profile and try again");
			return;
		}

		CompareDataProfileDialog profileDialog = new CompareDataProfileDialog(Utils.getModalShell(),
				profileTable.getSelectedItem());
		// Any return code other than 0, JFace's OK, leaves the profile unsaved.
		if (!Utils.isZero(profileDialog.open())) {
			return;
		}

		manager.onProfileUpdated(profileDialog.getProfile());
		refreshTable();
	}

	private void addProfile() {
		// A null profile asks the dialog to create a new one.
		CompareDataProfileDialog profileDialog = new CompareDataProfileDialog(Utils.getModalShell(), null);
		if (!Utils.isZero(profileDialog.open())) {
			return;
		}

		manager.addProfile(profileDialog.getProfile());
		refreshTable();
	}

	private void refreshTable() {
		// The table is given the manager's list itself, as returned by getProfiles.
		profileTable.setItems(manager.getProfiles());
	}

	private void deleteSelectedProfiles() {
		if (!profileTable.hasSelection()) {
			toolbar.showWarning("Please select one or more Profiles and try again");
			return;
		}

		// The manager matches the selected profiles by equality, removes them and saves.
		manager.removeProfiles(profileTable.getSelectedItems());
		refreshTable();
	}

	private void buildTable(Composite parent) {
		DataTableBuilder<CompareDataProfile> builder = new DataTableBuilder<>();

		builder.setCheckable(false);
		builder.setFilterListener(s -> toolbar.setSearchText(s));
		builder.setName(this.getClass().getCanonicalName());
		builder.setTitle("Profiles");
		// Selecting a row runs editProfile, which still requires exactly one selected row.
		builder.setSelectionHandler(p -> editProfile());

		builder.addColumn("Name", ColumnType.text, 100, p -> p.name);
		builder.addColumn("Source Conn", ColumnType.text, 100, p -> p.conn1);
		builder.addColumn("Target Conn", ColumnType.text, 100, p -> p.conn2);

		profileTable = new DatatableViewer<>(parent, builder);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// One button with the OK id and the Close label, so closing goes through okPressed.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Point getRfeInitialSize() {
		// The dialog opens at 800 by 600.
		return new Point(800, 600);
	}

	@Override
	protected void okPressed() {
		super.okPressed();
	}

	private void copySelectedProfiles() {
		List<CompareDataProfile> list = profileTable.getSelectedItems();
		if (list.isEmpty()) {
			toolbar.showWarning("Please select one or more profiles and try again");
			return;
		}
		// Each selected profile is deep-cloned and added separately, so copying three profiles
		// saves the file three times.
		list.forEach(sp -> {
			manager.addProfile(sp.deepClone());
		});
		refreshTable();
	}
}
