/*
 * Modal two-list picker: the left table lists all users of the connection sorted by name, and the
 * right table lists the users picked so far, starting from the list the caller passes in. The
 * Select and Unselect toolbar actions move highlighted rows into or out of selectedUsers, and the
 * right table is re-shown after every change. On OK the picks are checked, needing at least one
 * and at most 100, before the dialog closes; the caller then reads them with getSelectedUsers.
 */
package com.raldefen.realfire.internal.bulkassigner;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class UserSelectionDialog extends BaseDialog2 {
	private UserRecordTable availableTable;
	private UserRecordTable selectedTable;
	private List<UserRecord> selectedUsers = new ArrayList<>();
	private SalesforceConnection conn;
	
	public UserSelectionDialog(Shell parent, SalesforceConnection conn, List<UserRecord> selectedUsers) {
		super(parent, UserSelectionDialog.class.getSimpleName(), true);
		this.conn = conn;
		this.selectedUsers = Dtils.listOf(selectedUsers);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Select Users to Manage Assignments");
		Composite contents = (Composite)super.createDialogArea(parent);
		SubscribedPanel panel = new SubscribedPanel(contents);
		
		ResizableSplitPane pane = new ResizableSplitPane(panel, SWT.HORIZONTAL);
		// The available panel is built first so it takes the left side of the split. Both tables
		// must exist before the loads below, and applyWeights(1,1) splits the width evenly.
		buildAvailablePanel(pane);
		buildSelectedPanel(pane);
		pane.applyWeights(1,1);
		
		loadAvailableUsers();
		selectedTable.setUsers(selectedUsers);
		availableTable.setFocus();
		return contents;
	}
	
	private void buildSelectedPanel(ResizableSplitPane pane) {
		SubscribedPanel panel = new SubscribedPanel(pane);
		HelpLabel label = new HelpLabel(panel, "Selected Users", 
				"This list shows all currently selected Users across connections. "
				+ "Select one or more users and click on Unselect in toolbar to remove from the list.", true);
		
		Toolbar toolbar = new Toolbar(panel);
		
		toolbar.addFilter(txt -> selectedTable.setFilter(txt));
		toolbar.addSeparator();
		
		toolbar.addUnselectItem(() -> removeSelectedUsers());
		toolbar.addStatusLabel();
		selectedTable = new UserRecordTable(panel, txt -> toolbar.setStatus(txt), null);
	}
	
	private void removeSelectedUsers() {
		List<UserRecord> users = selectedTable.getSelectedUsers();
		for(UserRecord user: users) {
			// List.remove matches by equals and drops only the first equal entry for each
			// highlighted row.
			selectedUsers.remove(user);
		}
		selectedTable.setUsers(selectedUsers);
	}

	private void buildAvailablePanel(Composite parent) {
		SubscribedComposite panel = new SubscribedComposite(parent);
		HelpLabel label = new HelpLabel(panel, "Available Users", 
				"This list shows all available Users from the selected connection. "
				+ "Select one or more users and click on Select action in toolbar.", true);
			
		Toolbar toolbar = new Toolbar(panel);
		
		toolbar.addFilter(txt -> availableTable.setFilter(txt));
		toolbar.addSeparator();
		
		toolbar.addSelectItem(() -> addAvailableUsers());
		toolbar.addSeparator();
		toolbar.addStatusLabel();
		
		// Highlighted rows are added to the picked list only through the Select action; neither
		// table passes a selection callback.
		availableTable = new UserRecordTable(panel, txt -> {
			toolbar.setStatus(txt);
		}, null);
	}

	private void addAvailableUsers() {
		List<UserRecord> users = availableTable.getSelectedUsers();
		for(UserRecord user: users) {
			// contains matches by equals, so users already picked are skipped and the existing
			// order is kept: picked [A, B] plus highlighted [B, C] gives [A, B, C].
			if(selectedUsers.contains(user)) continue;
			selectedUsers.add(user);
		}
		selectedTable.setUsers(selectedUsers);
	}
	
	private void loadAvailableUsers() {
		List<UserRecord> users = conn.getUserManager().getUsers();
		// Every user the connection's user manager returns is shown, sorted by name.
		availableTable.setUsers(users.stream().sorted(TypeUtils.compare(UserRecord::getName)).collect(Collectors.toList()));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	   // Only OK and Cancel are created, and OK is the default button.
	   createButton(parent, OK, IDialogConstants.OK_LABEL, true);
	   createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1000, 600);
	}
	
	public List<UserRecord> getSelectedUsers() {
		return selectedUsers;
	}

	@Override
	protected void okPressed() {
		// With nothing picked, OK falls back to the rows highlighted in the left table, so
		// highlighting users and pressing OK is enough.
		if(selectedUsers.isEmpty()) {
			List<UserRecord> users = availableTable.getSelectedUsers();
			if(users.isEmpty()) {
				setErrorMessage("Please select one or more Users and try again");
				return;
			}

			selectedUsers.addAll(users);
		}
		
		// The cap is checked after the fallback: 101 picked users shows the error and keeps the
		// dialog open, while exactly 100 passes.
		if(selectedUsers.size() > 100) {
			setErrorMessage("You can only select upto 100 Users but current selected "+
					selectedUsers.size()+". Please unselect few and try again.");
			return;
		}

		super.okPressed();
	}
}
