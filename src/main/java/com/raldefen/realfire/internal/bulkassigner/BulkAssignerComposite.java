/*
 * Hosts the bulk assignment editor: a toolbar with a Select Users action and a status text, above
 * three tabs. Two tabs are permission-set assigners, one for each ProsetType, and the third is a
 * group assigner. Users chosen in a modal dialog are kept in selectedUsers and pushed to all three
 * tabs, which then work on that list. The status text reports how many users are chosen.
 */
package com.raldefen.realfire.internal.bulkassigner;

import com.raldefen.realfire.internal.bulkassigner.groups.GroupAssignmentComposite;
import com.raldefen.realfire.internal.bulkassigner.permsets.PermSetAssignerComposite;
import com.raldefen.realfire.internal.common.widgets.TabFolderPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class BulkAssignerComposite extends ConnectionPanel {
	private TabFolderPanel tabs;
	private Toolbar toolbar;
	private List<UserRecord> selectedUsers = new ArrayList<>();
	private PermSetAssignerComposite permSetAssigner;
	private PermSetAssignerComposite permSetLicenseAssigner;
	private GroupAssignmentComposite groupAssigner;

	public BulkAssignerComposite(Composite parent, SalesforceConnection conn) {
		super(parent, conn);

		// The toolbar must exist before refreshSelectionLabel runs at the end of the constructor,
		// because that method writes to the toolbar's status label.
		initToolbar();
		tabs = new TabFolderPanel(this);
		permSetAssigner = new PermSetAssignerComposite(tabs, conn, ProsetType.permset);
		tabs.addTab("Permission Sets", "icons2/layoutEditorPreview.png;icons2/layoutEditorPreview_dark.png",			permSetAssigner);

		permSetLicenseAssigner = new PermSetAssignerComposite(tabs, conn, ProsetType.permset_license);
		tabs.addTab("Permission Set Licenses", "icons2/layoutEditorPreview.png;icons2/layoutEditorPreview_dark.png",	permSetLicenseAssigner);
		groupAssigner = new GroupAssignmentComposite(tabs, conn);
		tabs.addTab("Groups/Queues", "group.png",	groupAssigner);
		tabs.selectTab("Permission Sets");
		// The list starts empty, so the status first shows the 'No users selected' prompt.
		refreshSelectionLabel();
	}

	private void initToolbar() {
		toolbar = new Toolbar(this);
		toolbar.addTextItem(null, "Select Users", "Select users to manage assignments", 
				() -> pickUsers());
		toolbar.addSeparator();
		toolbar.addStatusLabel();
	}

	private void pickUsers() {
		UserSelectionDialog dlg = new UserSelectionDialog(Utils.getModalShell(), connection, selectedUsers);
		// Only a zero result, the JFace OK code, continues; a cancelled dialog leaves the previous
		// selection and the tabs untouched.
		if(!Utils.isZero(dlg.open())) return;

		selectedUsers = dlg.getSelectedUsers();
		refreshSelectionLabel();
		// The same list instance is handed to all three tabs.
		permSetAssigner.setUsers(selectedUsers);
		permSetLicenseAssigner.setUsers(selectedUsers);
		groupAssigner.setSelectedUsers(selectedUsers);
	}

	private void refreshSelectionLabel() {
		if(selectedUsers.isEmpty()) {
			toolbar.setStatus("No users selected. Please click on 'Select Users' to select few");
			return;
		}

		toolbar.setStatus("Selected "+selectedUsers.size()+" Users");
	}


}
