/*
 * Builds the Compare Users screen: a toolbar with a "Select Users" menu item and a status label,
 * above a tab folder with one UserComparePanel per item type. When the UserSelection listener
 * reports a new list of users, that list is pushed to every section and the status label is
 * rewritten. Without the Enterprise license, only a message panel is shown and nothing else is
 * built.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.TabFolderPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Composite;

/**
 * CompareUsersPanel lets the user select users and compares their permissions in one tab per item type.
 */
public class CompareUsersPanel extends SubscribedComposite {

	/**
	 * Holds both the "Select Users" menu item and the status label that updateStatus writes to.
	 */
	private Toolbar selectButton;
	private UserSelection userSelection = new UserSelection();
	/**
	 * The last user list received, which updateStatus reads; it starts as an empty list, so the
	 * status text works before any selection is made.
	 */
	private List<UserRecord> users = new ArrayList();
	private TabFolderPanel tabFolder;
	/**
	 * There is one field per tab. Adding an item type means adding a field, a createSection call
	 * and a setSelectedUsers line in refreshSections.
	 */
	private UserComparePanel detailsSection;
	private UserComparePanel objectsSection;
	private UserComparePanel apexClassSection;
	private UserComparePanel apexPageSection;
	private UserComparePanel connectedAppSection;
	private UserComparePanel customPermissionSection;
	private UserComparePanel externalDataSourceSection;
	private UserComparePanel externalSocialAccountSection;
	private UserComparePanel namedCredentialSection;
	private UserComparePanel networkSection;
	private UserComparePanel tabsSection;
	private UserComparePanel systemPermsSection;
	private UserComparePanel fieldsSection;

	public CompareUsersPanel(Composite parent, List<UserRecord> users) {
		super(parent);

		// The early return leaves the toolbar, the sections and the selection listener unset, so
		// refreshSections and updateStatus never run on a non-Enterprise panel.
		if (!LicenseFeatures.INSTANCE.isEnterprise()) {
			new MessagePanel(this, "Compare Users feature is available in Enterprise edition");
			return;
		}

		createSelectButton(this);
		createSections(this);

		// The listener is registered before setUsers, so any selection event raised while the
		// initial users are applied reaches every section.
		userSelection.addSelectionListener((u) -> refreshSections(u));
		this.users = Utils.nonNullList(users);
		userSelection.setUsers(this.users); // need to set selected users (if any)

		// This must run after createSelectButton, because it writes to the label created there.
		updateStatus();
	}

	private void createSections(Composite parent) {
		tabFolder = new TabFolderPanel(this);
		detailsSection = createSection(ItemType.details,
				"icons2/layoutEditorPreview.png;icons2/layoutEditorPreview_dark.png");
		objectsSection = createSection(ItemType.objects, "icons2/object_scala.png");
		fieldsSection = createSection(ItemType.fields, "icons2/codeAssistantField.png");
		systemPermsSection = createSection(ItemType.SystemPerms, "access_restriction_attrib.gif");
		customPermissionSection = createSection(ItemType.CustomPermission, "configure_build_path.gif");
		apexClassSection = createSection(ItemType.ApexClass, "icons2/as.png");
		apexPageSection = createSection(ItemType.ApexPage, "template_obj.gif");
		connectedAppSection = createSection(ItemType.ConnectedApplication, "inew_obj.gif");
		externalDataSourceSection = createSection(ItemType.ExternalDataSource, "configure_build_path.gif");
		externalSocialAccountSection = createSection(ItemType.ExternalSocialAccount, "external_browser.gif");
		namedCredentialSection = createSection(ItemType.NamedCredential, "owned_monitor_obj.gif");
		networkSection = createSection(ItemType.Network, "rep_editors_view.gif");
		tabsSection = createSection(ItemType.Tabs, "workspace_obj.gif");
		// Only the Details section is initialized here, which matches the tab that is selected
		// first.
		detailsSection.init();
		tabFolder.selectTab("Details");
	}

	/**
	 * Tabs appear in the order of the createSection calls, since each call appends one tab to the
	 * shared folder.
	 */
	private UserComparePanel createSection(ItemType itemType, String icons) {
		UserComparePanel s = new UserComparePanel(tabFolder, itemType);
		tabFolder.addTab(itemType.getLabel(), icons, s);
		return s;
	}

	/**
	 * Stores the new selection before updateStatus reads it. Every one of the thirteen sections
	 * gets the same list reference.
	 */
	private void refreshSections(List<UserRecord> sel) {
		users = sel;
		detailsSection.setSelectedUsers(sel);
		objectsSection.setSelectedUsers(sel);
		fieldsSection.setSelectedUsers(sel);
		tabsSection.setSelectedUsers(sel);
		systemPermsSection.setSelectedUsers(sel);
		apexClassSection.setSelectedUsers(sel);
		apexPageSection.setSelectedUsers(sel);
		connectedAppSection.setSelectedUsers(sel);
		customPermissionSection.setSelectedUsers(sel);
		externalDataSourceSection.setSelectedUsers(sel);
		externalSocialAccountSection.setSelectedUsers(sel);
		namedCredentialSection.setSelectedUsers(sel);
		networkSection.setSelectedUsers(sel);
		updateStatus();
	}

	private void createSelectButton(Composite parent) {

		selectButton = new Toolbar(parent);
		// The click only opens the selection dialog; the resulting list arrives later through the
		// listener registered in the constructor.
		selectButton.addMenuItem("Select Users", null, () -> {
			userSelection.showDialog();
		}, userSelection);
		selectButton.addSeparator();

		// Adds the empty label, 500 wide, that later holds the selection summary.
		selectButton.addLabel(null, 500);
	}

	private void updateStatus() {
		// With users Ann and Bob this shows "Selected 2 Users [Ann, Bob]"; a name list longer than
		// 50 characters is cut short with an ellipsis.
		if (users.isEmpty()) {
			selectButton.setLabelText("No users selected. Click on Select Users button to select few.");
		} else {
			selectButton.setLabelText("Selected " + users.size() + " Users ["
					+ StringUtils.abbreviate(Dtils.toSpacedCsv(Dtils.mapValues(users, (u) -> u.getName())), 50)
					+ "]");
		}
	}

}
