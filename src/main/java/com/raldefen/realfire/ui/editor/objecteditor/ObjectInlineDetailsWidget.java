/*
 * Builds a tabbed details panel for one Salesforce object and places a header panel for the same
 * object after it. The constructor stores the connection, the object and its name before building
 * the tabs, because every tab is created with them. Five tabs are always added. Further groups are
 * added only when the license reaches a given tier. The Security tab shows either a permissions
 * view or a message, depending on whether the object supports access settings. The title of the
 * last tab the user picked is kept in preferences and reselected on the next build, with "Fields"
 * as the default.
 */
package com.raldefen.realfire.ui.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.TabFolderPanel;
import com.raldefen.realfire.internal.compareprosets.SecurityPermissionsComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.editor.objecteditor.ObjectHeaderPanel;
import com.raldefen.realfire.internal.editor.objecteditor.RecordTypesWidget;
import com.raldefen.realfire.internal.editor.objecteditor.ValidationRulesWidget;
import com.raldefen.realfire.internal.editor.objecteditor.FieldsEditor;
import com.raldefen.realfire.internal.listviewmgmt.ListViewsWidget;
import com.raldefen.realfire.internal.editor.objecteditor.DataPreviewPanel;
import com.raldefen.realfire.internal.editor.objecteditor.RecordCountPanel;
import com.raldefen.realfire.internal.editor.objecteditor.TriggersPanel;
import com.raldefen.realfire.internal.editor.objecteditor.WorkflowRulesWidget;
import com.raldefen.realfire.internal.editor.objecteditor.PageLayoutsWidget;
import com.raldefen.realfire.internal.editor.objecteditor.ObjectEditorComposite;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.reports.objectlimits.ObjectLimitsPage;
import com.raldefen.realfire.internal.search.GlobalSearchWidget;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.swt.widgets.Composite;

public class ObjectInlineDetailsWidget extends SubscribedComposite {
	/**
	 * Preference key holding the title of the selected tab; titles rather than indexes are stored,
	 * so the saved choice is matched by name even when the license changes how many tabs exist.
	 */
	private static final String SELECTED_TAB = "object.inlineDetails.selectedTab";
	
	private SalesforceConnection conn;
	private String sobjName;
	private SobjectDetails object;

	public ObjectInlineDetailsWidget(Composite parent, SalesforceConnection conn, SobjectDetails object) {
		super(parent);
		this.conn = conn;
		this.object = object;
		// Must be set before createTabs, since every tab constructor receives sobjName.
		this.sobjName = object.getName();
		createTabs();
		// Created after the tabs, so it is added to this composite after the tab folder.
		new ObjectHeaderPanel(this, conn, object);
	}

	private void createTabs() {
		TabFolderPanel tabs = new TabFolderPanel(this);
		// Each time the selection changes, its tab title is written under SELECTED_TAB, so the
		// next widget built for any object reopens on the same tab.
		tabs.addSelectionListener(Utils.createSelectionListener(e -> {
			Preferences.setString(SELECTED_TAB, tabs.getSelection().getText());
		}));
		tabs.addTab("Docs", "icons2/web_app.png", new ObjectDocsWidget(tabs, sobjName));
		tabs.addTab("Fields", "icons2/codeAssistantField.png", new FieldsEditor(tabs, conn, sobjName));
		tabs.addTab("Parent/Child", "icons2/subtypes.png;icons2/subtypes_dark.png",
				new ObjectEditorComposite(tabs, conn, sobjName));
		tabs.addTab("Record Count", "icons2/show_empty_superglobals.png", new RecordCountPanel(tabs, conn, sobjName));
		tabs.addTab("Data", "icons2/DataTables.png", new DataPreviewPanel(tabs, conn, sobjName));
		
		// following dependent on license
		if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
			// The search widget is scoped to this one object by passing a single-element list
			// holding its summary.
			tabs.addTab("Search", "icons2/dataSchema.png", new GlobalSearchWidget(tabs, conn, false, false,
					Dtils.listOf(conn.getSobjectSummary(sobjName)), false));
			tabs.addTab("List Views", "icons2/listFiles.png", new ListViewsWidget(tabs, conn, sobjName, false));
			tabs.addTab("Object Limits", "icons2/abstractClass.png", new ObjectLimitsPage(tabs, conn, sobjName, false));
		}
		
		if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			tabs.addTab("Record Types", "icons2/stream_debugger.png", new RecordTypesWidget(tabs, conn, sobjName));
			tabs.addTab("Triggers", "icons2/startMemoryProfile.png", new TriggersPanel(tabs, conn, sobjName));
			tabs.addTab("Workflow Rules", "icons2/interTypes.png;icons2/interTypes_dark.png",
					new WorkflowRulesWidget(tabs, conn, sobjName));
			tabs.addTab("Validation Rules", "icons2/checkConstraint.png",
					new ValidationRulesWidget(tabs, conn, sobjName));
			tabs.addTab("Page Layouts", "icons2/project.png", new PageLayoutsWidget(tabs, conn, sobjName));
		}

		// Kept as a separate check so that Security is added after all other Professional tabs.
		if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			// An object supports access settings if the reference data lists it, or if it is a
			// custom data object or a custom settings object.
			if (SfdcRefData.INSTANCE.isAccessEnabledObject(sobjName) || object.isCustomDataObject() || object.isCustomSettingsObject()) {
				tabs.addTab("Security", "icons2/readonly.png;icons2/readonly_dark.png",
						new SecurityPermissionsComposite(tabs, null, conn, sobjName, null, true));
			} else {
				// Unsupported objects still get a tab with the same title and icon, so a saved
				// "Security" selection still finds a tab.
				tabs.addTab("Security", "icons2/readonly.png;icons2/readonly_dark.png",
						new MessagePanel(tabs, "Object '" + sobjName + "' doesn't support Security settings"));
			}
		}

		// Falls back to "Fields" when no tab has been saved yet.
		tabs.selectTab(Preferences.getString(SELECTED_TAB, "Fields"));
	}
}
