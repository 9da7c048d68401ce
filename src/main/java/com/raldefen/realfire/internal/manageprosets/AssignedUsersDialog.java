/*
 * Shows, in a modal dialog, the users assigned to one Profile or Permset. createDialogArea builds
 * a panel holding a toolbar and a read-only user table, then starts loadUsers. loadUsers fetches
 * the records through the proset's connection metadata inside a Refresher task and hands them back
 * to the UI thread for showUsers. The toolbar's refresh action reruns loadUsers, and its search
 * box narrows the table through filterUsers.
 */
package com.raldefen.realfire.internal.manageprosets;

import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AssignedUsersDialog extends BaseDialog2 {

	private com.raldefen.realfire.internal.common.datatable.DatatableViewer<UserRecord> userTable;
	private Proset proset;
	private List<UserRecord> users;
	private Toolbar toolbar;
	private SubscribedPanel userPanel;
	/**
	 * Runs every fetch from loadUsers, both the first load and each toolbar refresh, against
	 * userPanel.
	 */
	private Refresher taskRunner = new Refresher();

	public AssignedUsersDialog(Shell shell, Proset proset) {
		super(shell, "AssginedUsersMgmtDialog", true);
		this.proset = proset;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		// With a proset whose type label is Permset and whose label is Sales, the title reads
		// "Assigned Users - Permset: Sales".
		setTitle("Assigned Users - " + proset.getType().getUILabel() + ": " + proset.getLabel());
		setMessage("Below are the assigned users for selected Profile/Permset. If is Permset, you can remove or add new Users");

		// The panel must exist first because it parents both toolbar and table. The toolbar comes
		// before the table because toolbar::setStatus is bound while the builder is configured,
		// and a null receiver would throw there. Loading starts last because showUsers writes into
		// userTable.
		userPanel = new SubscribedPanel(container);
		createToolbar();
		createUserTable();
		loadUsers();

		return container;
	}

	private void createUserTable() {
		DataTableBuilder<UserRecord> builder = new DataTableBuilder<>();
		builder.setCheckable(false);
		builder.setAutoFit(true);
		builder.setName(getClass().getCanonicalName());
		builder.setStatusConsumer(toolbar::setStatus);
		builder.setMenuContributor(this::addPermsetActions);
		builder.setRecordsLabel("Users");
		// Only the Name column carries an icon, and it is the same user image on every row.
		builder.addColumn("Name", ColumnType.text, 300, rec -> rec.getName(), rec -> UIResources.getImage("user.png"));
		builder.addColumn("Username", ColumnType.text, 300, rec -> rec.getUsername());
		builder.addColumn("Email", ColumnType.text, 300, rec -> rec.getEmail());
		builder.addColumn("Active", ColumnType.boolean_, 50, rec -> rec.getActive());
		builder.addColumn("Title", ColumnType.text, 100, rec -> rec.getTitle());
		builder.addColumn("Department", ColumnType.text, 100, rec -> rec.getDepartment());
		builder.addColumn("Division", ColumnType.text, 100, rec -> rec.getDivision());
		builder.addColumn("Profile", ColumnType.text, 100, rec -> rec.getProfileName());
		builder.addColumn("Role", ColumnType.text, 100, rec -> rec.getRoleName());
		builder.addColumn("Usertype", ColumnType.text, 100, rec -> rec.getUserType());
		builder.addColumn("License", ColumnType.text, 100, rec -> rec.getLicense());
		builder.addColumn("Manager", ColumnType.text, 200, rec -> rec.getManagerName());
		builder.addColumn("Id", ColumnType.text, 300, rec -> rec.getId());
		userTable = new DatatableViewer<>(userPanel, builder);
		userTable.setFocus();
	}

	private void addPermsetActions(MenuBuilder menu) {
		if (proset.isPermset()) {
			userTable.hasSelection();
		}
	}

	private void createToolbar() {
		toolbar = new Toolbar(userPanel);
		toolbar.addRefreshAction(this::loadUsers);
		toolbar.addSeparator();
		toolbar.addSearchBox(s -> filterUsers(s));
		proset.isPermset();
		toolbar.addSeparator();
		toolbar.build();
	}

	private void filterUsers(String pattern) {
		userTable.setPatternFilter(pattern);
	}

	private void loadUsers() {
		// The fetch runs inside the Refresher task, and the result is passed to showUsers through
		// runInUiThread because the table is an SWT widget and may only be touched on the UI
		// thread.
		taskRunner.run(userPanel, "Fetching assigned users...", monitor -> {
			List<UserRecord> userRecs = proset.getConnection().getConnectionMetadata().getAssignedUsers(proset, monitor);
			Utils.runInUiThread(() -> showUsers(userRecs));
		});
	}

	private void showUsers(List<UserRecord> users) {
		// The fetch may finish after the dialog is closed, so a missing or disposed shell drops
		// the result instead of writing into a disposed table.
		if (getShell() == null || getShell().isDisposed()) {
			return;
		}
		this.users = users;
		userTable.setItems(users);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button is Close, with the OK id, and it is the default button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Initial size of 900 by 600 pixels, handed to the base dialog through this hook.
		return new Point(900, 600);
	}

}
