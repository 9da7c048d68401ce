/*
 * Lists Salesforce objects in a selectable table for the picker dialog. loadObjects fills the
 * list, either from options.getAvailableObjects() or from the connection's object list, filtered
 * and sorted by label. refreshTable then narrows it through the persisted ObjectPickerFilter.
 * Toolbar menu choices change that filter, save it to Preferences and refresh. Picking another
 * connection reloads and refreshes.
 */
package com.raldefen.realfire.internal.common.widgets.objectpicker;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.common.widgets.DatatableBuilder;
import com.raldefen.realfire.internal.common.widgets.ListSelectionWidget;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class ObjectPickerPanel extends SubscribedPanel {

	private SalesforceConnection connection;
	private List<SobjectSummary> objects = new ArrayList<SobjectSummary>();
	private ObjectPickerOptions options;
	private ListSelectionWidget<SobjectSummary> table;
	private ConnectionComboPicker connectionSelector;

	/**
	 * Read once from Preferences; menu actions change this object and write it back, so the
	 * choices persist across pickers.
	 */
	private ObjectPickerFilter settings = Preferences.getObjectPickerSettings();

	public ObjectPickerPanel(Composite parent, SalesforceConnection connection, ObjectPickerOptions options) {
		super(parent);
		this.connection = connection;
		this.options = options;

		// Objects must be loaded before the table is built, because refreshTable at the end reads
		// them.
		loadObjects();

		DatatableBuilder<SobjectSummary> builder = new DatatableBuilder<SobjectSummary>();

		builder.setSelectedItems(options.getSelectedObjects());
		// The search box is enabled only when several objects may be picked.
		builder.setSearchable(options.isMultiSelect());
		builder.setCallback(options.getOnOk());

		// Toolbar items are added through this callback, which also creates connectionSelector
		// when showDetails is set.
		builder.setOnSelection(this::addFilterMenu);

		builder.addColumn("Label", ColumnType.text, 500, s -> s.getUILabel(), s -> ImageProvider.getSobjectImage(s));
		builder.addColumn("Type", ColumnType.text, 100, s -> s.getObjectCategory());
		builder.addColumn("Namespace", ColumnType.text, 200, s -> s.getNamespace());

		table = new ListSelectionWidget<SobjectSummary>(this, builder);

		// connectionSelector is non-null only if the toolbar callback has already run with
		// showDetails on; the picker's current connection then replaces the one passed in.
		if (connectionSelector != null)
			setConnection(connectionSelector.getSelectedConnection());
		
		refreshTable();
	}

	private void addFilterMenu(Toolbar t) {

		if (options.isShowDetails()) {
			connectionSelector = t.addConnectionPicker(connection);
			connectionSelector.setSelectionListener(c -> {
				setConnection(c);
			});
		}

		t.addMenuItem("Filter", "icons2/filter.png;icons2/filter_dark.png", null, (MenuBuilder menu) -> {

			// Favorites and the org-local items need a connection, so they are left out of the
			// menu when there is none.
			if (connection != null) {

				menu.addCheckAction("Favorites", settings.isIncludeFavorites(),
						(o) -> this.applySettings(settings.setIncludeFavorites(o)));
				menu.addSeparator();
			}

			menu.addCheckAction("Standard Data", settings.isShowStandardData(),
					(o) -> this.applySettings(settings.setShowStandardData(o)));

			menu.addCheckAction("Metadata", settings.isShowMetadata(),
					(o) -> this.applySettings(settings.setShowMetadata(o)));

			menu.addCheckAction("Custom Data", settings.isShowCustomData(),
					(o) -> this.applySettings(settings.setShowCustomData(o)));

			menu.addCheckAction("Custom Settings", settings.isShowCustomSettings(),
					(o) -> this.applySettings(settings.setShowCustomSettings(o)));

			menu.addCheckAction("Custom Metadata", settings.isShowCustomMetadata(),
					(o) -> this.applySettings(settings.setShowCustomMetadata(o)));

			menu.addCheckAction("Others", settings.isShowOtherTypes(),
					(o) -> this.applySettings(settings.setShowOtherTypes(o)));

			if (connection != null) {

				menu.addSeparator();
				menu.addCheckAction("From Org Local", settings.isOrgLocalOnly(),
						(o) -> this.applySettings(settings.setOrgLocalOnly(o)));

				menu.addCheckAction("From Packaged Apps", settings.isHideOrgLocal(),
						(o) -> this.applySettings(settings.setHideOrgLocal(o)));
			}
		});

	}

	private void applySettings(ObjectPickerFilter s) {

		// At least one org-local flag must stay set: clearing both would reset orgLocalOnly to
		// true before saving.
		if (!s.isOrgLocalOnly() && !s.isHideOrgLocal())
			s.setOrgLocalOnly(true);

		Preferences.setObjectPickerSettings(s);
		refreshTable();
	}

	private void setConnection(SalesforceConnection c) {
		connection = c;
		loadObjects();
		refreshTable();
	}

	private void loadObjects() {

		// A preset list takes precedence over the connection and stays in use even after the
		// connection changes.
		if(!options.getAvailableObjects().isEmpty()) {
			objects=options.getAvailableObjects();
			return;
		}
		
		// With no connection and no preset list, the previous list is kept, which is empty at
		// first.
		if (connection == null)
			return;

		objects = connection.getSobjectsList(false).getSobjects().stream()
				.filter(s -> options.getFilter() == null ? true : options.getFilter().test(s))
				.sorted(TypeUtils.compare(s -> s.getUILabel())).collect(Collectors.toList());
	}

	private void refreshTable() {
		table.setItems(filterObjects());
	}

	private List<SobjectSummary> filterObjects() {

		// The filter is evaluated against the current connection, so switching connections can
		// change which objects pass.
		return objects.stream().filter(o -> settings.isShown(connection, o)).collect(Collectors.toList());
	}
	
	public List<SobjectSummary> getSelectedObjects() {
		return table.getSelectedItems();
	}

}
