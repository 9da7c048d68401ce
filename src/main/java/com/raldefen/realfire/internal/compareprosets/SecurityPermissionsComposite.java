/*
 * Builds the screen for comparing and managing security: a toolbar, a status field summarising the
 * current selection and a tab folder with one panel per permission area. Unless the license
 * reports the enterprise edition, only a message panel is shown and nothing else is built. Profile
 * choices reach onProfilesChanged through ProsetCopyMenu, and object choices reach
 * onObjectsChanged through ObjectSelector. Each handler pushes the new list into the panels that
 * use it and then refreshes the status. With profilesOnly set, only the Objects and Fields tabs
 * exist and there is no object-picker item, so the other panel fields stay null.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.TabFolderPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.common.widgets.TrimmedTextField;
import com.raldefen.realfire.internal.compareprosets.fields.FieldSecurityPanel;
import com.raldefen.realfire.internal.compareprosets.objects.ObjectSecurityPanel;
import com.raldefen.realfire.internal.compareprosets.permissions.PermissionsAssignmentPage;
import com.raldefen.realfire.internal.compareprosets.setupentity.SetupEntitySecurityPanel;
import com.raldefen.realfire.internal.compareprosets.tabs.TabSecurityPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Composite;

public class SecurityPermissionsComposite extends SubscribedComposite {
    private TabFolderPanel sectionTabs;
    private Toolbar toolbar;
    private ProsetCopyMenu profileSelector;
    private ObjectSecurityPanel objectsPanel;
    private FieldSecurityPanel fieldsPanel;
    private SetupEntitySecurityPanel apexClassesPanel;
    private SetupEntitySecurityPanel apexPagesPanel;
    private SetupEntitySecurityPanel namedCredentialsPanel;
    private SetupEntitySecurityPanel connectedAppsPanel;
    private SetupEntitySecurityPanel communitiesPanel;
    private SetupEntitySecurityPanel externalSocialPanel;
    private SetupEntitySecurityPanel customPermissionsPanel;
    private PermissionsAssignmentPage permissionsPanel;
    private TabSecurityPanel tabsPanel;
    private List<Proset> selectedProfiles = new ArrayList();
    private List<SobjectSummary> selectedObjects = new ArrayList();
    /**
     * Created during field setup, before the toolbar exists. The error lambda reads this.toolbar
     * only when it runs, which is after buildToolbar has set it.
     */
    private ObjectSelector objectSelector = new ObjectSelector(list -> this.onObjectsChanged(list), string -> this.toolbar.showError(string));
    private boolean profilesOnly;
    private TrimmedTextField statusLabel;

    public SecurityPermissionsComposite(Composite composite, List<Proset> list, SalesforceConnection salesforceConnection, String objectName, InitialView initialView, boolean profilesOnly) {
        super(composite);
        this.profilesOnly = profilesOnly;
        // The early return leaves every panel and the profile selector null, and no listener is
        // registered, so neither change handler ever runs.
        if (!LicenseFeatures.INSTANCE.isEnterprise()) {
            new MessagePanel(this, "Compaare/Manage Profiles/Permsets Security module is available in Enterprise edition");
            return;
        }
        this.profileSelector = new ProsetCopyMenu(salesforceConnection, profilesOnly);
        if (Dtils.isNotBlank(objectName)) {
            // When an object name is given, its summary is preselected, so the first profile
            // change already passes it to the Fields panel.
            this.selectedObjects.add(salesforceConnection.getSobjectSummary(objectName));
        }
        // The toolbar and the status field are created before the tab folder, so they are the
        // first children of this composite.
        this.buildToolbar(this);
        this.sectionTabs = new TabFolderPanel(this);
        this.objectsPanel = new ObjectSecurityPanel(this.sectionTabs, salesforceConnection, objectName);
        this.sectionTabs.addTab("Objects", "icons2/object_scala.png", this.objectsPanel);
        this.fieldsPanel = new FieldSecurityPanel(this.sectionTabs, salesforceConnection, objectName);
        this.sectionTabs.addTab("Fields", "icons2/codeAssistantField.png", this.fieldsPanel);
        // These panels exist only when profilesOnly is false; any code that touches them must
        // check the same flag.
        if (!profilesOnly) {
            this.apexClassesPanel = new SetupEntitySecurityPanel(this.sectionTabs, SetupEntityType.ApexClass);
            this.sectionTabs.addTab("Apex Classes", "icons2/as.png", this.apexClassesPanel);
            this.apexPagesPanel = new SetupEntitySecurityPanel(this.sectionTabs, SetupEntityType.ApexPage);
            this.sectionTabs.addTab("VF Pages", "template_obj.gif", this.apexPagesPanel);
            this.customPermissionsPanel = new SetupEntitySecurityPanel(this.sectionTabs, SetupEntityType.CustomPermission);
            this.sectionTabs.addTab("Custom Permissions", "configure_build_path.gif", this.customPermissionsPanel);
            this.permissionsPanel = new PermissionsAssignmentPage(this.sectionTabs);
            this.sectionTabs.addTab("System/App Permissions", "access_restriction_attrib.gif", this.permissionsPanel);
            this.tabsPanel = new TabSecurityPanel(this.sectionTabs);
            this.sectionTabs.addTab("Tabs", "workspace_obj.gif", this.tabsPanel);
            this.namedCredentialsPanel = new SetupEntitySecurityPanel(this.sectionTabs, SetupEntityType.NamedCredential);
            this.sectionTabs.addTab("Named Credentials", "owned_monitor_obj.gif", this.namedCredentialsPanel);
            this.connectedAppsPanel = new SetupEntitySecurityPanel(this.sectionTabs, SetupEntityType.ConnectedApplication);
            this.sectionTabs.addTab("Connected Apps", "inew_obj.gif", this.connectedAppsPanel);
            this.communitiesPanel = new SetupEntitySecurityPanel(this.sectionTabs, SetupEntityType.Network);
            this.sectionTabs.addTab("Communities", "rep_editors_view.gif", this.communitiesPanel);
            this.externalSocialPanel = new SetupEntitySecurityPanel(this.sectionTabs, SetupEntityType.ExternalSocialAccount);
            this.sectionTabs.addTab("External Social Accounts", "external_browser.gif", this.externalSocialPanel);
        }
        // Only the fields value has a case. Any other non-null initialView selects no tab here,
        // and a null value selects Objects.
        if (initialView != null) {
            switch (initialView) {
                case fields: {
                    this.sectionTabs.selectTab("Fields");
                    break;
                }
            }
        } else {
            this.sectionTabs.selectTab("Objects");
        }
        // The listener is registered before the initial list is passed in, so any change
        // notification from withProsets reaches onProfilesChanged.
        this.profileSelector.setListener(this::onProfilesChanged);
        this.profileSelector.withProsets(list);
    }

    private void onProfilesChanged(List<Proset> list) {
        this.selectedProfiles = list;
        // Resets the object cache so the next Select Objects lists objects from the newly chosen
        // profiles' connections. The current object selection is kept.
        this.objectSelector.setProfiles(this.selectedProfiles);
        this.objectsPanel.setProsets(this.selectedProfiles);
        // The Fields panel gets the current objects and then the new prosets.
        this.fieldsPanel.setObjects(this.selectedObjects);
        this.fieldsPanel.setProsets(this.selectedProfiles);
        // This guard is needed because these panel fields are null in profiles-only mode.
        if (!this.profilesOnly) {
            this.apexClassesPanel.setProsets(this.selectedProfiles);
            this.apexPagesPanel.setProsets(this.selectedProfiles);
            this.namedCredentialsPanel.setProsets(this.selectedProfiles);
            this.connectedAppsPanel.setProsets(this.selectedProfiles);
            this.communitiesPanel.setProsets(this.selectedProfiles);
            this.externalSocialPanel.setProsets(this.selectedProfiles);
            this.customPermissionsPanel.setProsets(this.selectedProfiles);
            this.permissionsPanel.setProsets(this.selectedProfiles);
            this.tabsPanel.setProsets(this.selectedProfiles);
        }
        this.updateStatus();
    }

    private void buildToolbar(Composite composite) {
        this.toolbar = new Toolbar(composite);
        this.toolbar.addMenuItem("Select Profiles/Permsets", null, () -> this.profileSelector.selectProsets(), this.profileSelector);
        if (!this.profilesOnly) {
            // Object picking is offered only outside profiles-only mode.
            this.toolbar.addTextItem(null, "Select Objects", "Select one or more objects whose Security permissions needs to be displayed", () -> this.pickObjects());
        }
        this.toolbar.addSeparator();
        this.toolbar.addLabel(null, 500);
        this.statusLabel = new TrimmedTextField(this, 8);
    }

    private void pickObjects() {
        this.objectSelector.pickObjects();
    }

    private void onObjectsChanged(List<SobjectSummary> list) {
        this.selectedObjects = list;
        // Only the Objects and Fields panels depend on the chosen objects; the setup-entity,
        // permission and tab panels are not updated.
        this.objectsPanel.setObjects(this.selectedObjects);
        this.fieldsPanel.setObjects(this.selectedObjects);
        this.updateStatus();
    }

    private void updateStatus() {
        if (this.selectedProfiles.isEmpty()) {
            this.toolbar.setStatus("No Profiles/Permsets selected");
            this.statusLabel.setText("Selection: None");
        } else {
            // Each proset is shown as its label followed by its connection in brackets, for
            // example "Admin (Prod)". The entries are joined with Dtils.toSpacedCsv, and
            // StringUtils.abbreviate cuts the result to at most 500 characters, ending with "..."
            // when it is too long.
            String prosetsText = "Selection: Profiles/Permsets [" + StringUtils.abbreviate(Dtils.toSpacedCsv(Dtils.mapValues(this.selectedProfiles, proset -> proset.getLabel() + " (" + proset.getConnection().getName() + ")")), 500) + "]";
            String objectsText = "";
            if (this.profilesOnly) {
                this.toolbar.setStatus("Selected " + this.selectedProfiles.size() + " Profiles/Permsets");
            } else {
                this.toolbar.setStatus("Selected " + this.selectedProfiles.size() + " Profiles/Permsets and " + this.selectedObjects.size() + " Objects");
                // Objects are listed by API name, not by label, and this text is also cut to 500
                // characters.
                objectsText = "Objects [" + StringUtils.abbreviate(Dtils.toSpacedCsv(Dtils.mapValues(this.selectedObjects, sobjectSummary -> sobjectSummary.getName())), 500) + "]";
            }
            this.statusLabel.setText(prosetsText + " " + objectsText);
        }
        // Lays the composite out again so the toolbar and status field fit their new text.
        this.layout();
    }
}
