/*
 * Keeps a package.xml as an editable list of typed members plus an API version, shown in a sorted
 * table. setContent parses XML into the list, the buttons and picker dialog edit it, and refresh
 * re-sorts it, hands the table a copy and marks the form dirty; getContent writes the list back as
 * XML. The loading flag mutes dirty notifications while content loads, and listeners hear every
 * unmuted setDirty call, whether the value changed or not.
 */
package com.raldefen.realfire.internal.packagexml;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.deployments.ComponentsPickerDialog;
import com.raldefen.realfire.internal.deployments.ComponentsPickerMode;
import com.raldefen.realfire.internal.ui.Utils;
import com.sforce.soap.metadata.Package;
import com.sforce.soap.metadata.PackageTypeMembers;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Form page of the package.xml editor: the API version and the members by type. The content is
 * read from and written as package.xml text; a file not yet on disk starts as an empty package.
 */
public class PackageXmlWidget extends SubscribedComposite {
	private File file;
	private List<MetadataResource> members = new ArrayList<>();
	private Text versionText;
	private DataTableWidget<MetadataResource> table;
	private List<Consumer<Boolean>> dirtyListeners = new ArrayList<>();
	private boolean dirty;
	/**
	 * True only during setContent's update, where the version field's modify listener and refresh
	 * would otherwise mark the form dirty.
	 */
	private boolean loading;

	public PackageXmlWidget(Composite parent, File file) {
		super(parent, SWT.NONE);
		this.file = file;
		setLayout(new GridLayout(5, false));

		new Label(this, SWT.NONE).setText("API Version");
		versionText = new Text(this, SWT.BORDER);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd.widthHint = 60;
		versionText.setLayoutData(gd);
		versionText.addModifyListener(e -> setDirty(true));
		Utils.createButton(this, "Add Components...", this::addComponents);
		Utils.createButton(this, "Delete", this::deleteSelected);
		Utils.createButton(this, "Delete All", () -> {
			members.clear();
			refresh();
		});

		DataTableBuilder<MetadataResource> builder = new DataTableBuilder<>();
		builder.setName(getClass().getCanonicalName());
		builder.setHeaderVisible(true);
		builder.setMultiSelect(true);
		builder.addColumn("Type", 250, r -> r.getType().name());
		builder.addColumn("Member", 400, r -> r.getFullName());
		table = new DataTableWidget<>(this, builder);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));

		// File.length is 0 for a missing file as well as for an empty one, so both start from an
		// empty package with no types.
		setContent(file.length() > 0 ? Dtils.readFile(file) : MetadataUtils.createPackageXmlString(new TreeMap<>()));
		setDirty(false);
	}

	/**
	 * Fails on text that is not a package.xml or that names an unknown type, leaving the form as
	 * it was, so no member is dropped silently.
	 */
	public void setContent(String xml) {
		// Everything is parsed into a local list first, so an exception from parsing or the type
		// check leaves members and the version field untouched; for example a type ApexClass with
		// members A and B yields two resources.
		Package pkg = MetadataUtils.readMetadata(xml, Package.class);
		List<MetadataResource> parsed = new ArrayList<>();
		for (PackageTypeMembers tm : pkg.getTypes()) {
			if (!MetadataType.isValid(tm.getName()))
				throw new BusinessException("Unknown metadata type in package.xml: " + tm.getName());
			for (String m : tm.getMembers())
				parsed.add(new MetadataResource(MetadataType.valueOf(tm.getName()), m));
		}
		loading = true;
		try {
			members = parsed;
			// A blank or missing version in the XML falls back to the library's default API
			// version.
			versionText.setText(Dtils.firstNotBlank(pkg.getVersion(), MetadataUtils.API_VERSION));
			refresh();
		} finally {
			loading = false;
		}
	}

	/**
	 * A version field of only spaces is trimmed to blank and replaced by the default; members are
	 * grouped by type before writing.
	 */
	public String getContent() {
		return MetadataUtils.createPackageXmlString(MetadataUtils.groupByType(members),
				Dtils.firstNotBlank(versionText.getText().trim(), MetadataUtils.API_VERSION));
	}

	private void addComponents() {
		SalesforceConnection conn = ConnectionService.INSTANCE.getActiveConnection();
		if (conn == null) {
			Utils.showError("Add Components", "Please select a connection in the explorer and try again");
			return;
		}
		// The dialog gets a copy of the members, so the form's own list changes only in the loop
		// below.
		ComponentsPickerDialog dialog = new ComponentsPickerDialog(Utils.getModalShell(), conn, null,
				new ArrayList<>(members), ComponentsPickerMode.packagexmlselect);
		if (!Utils.isZero(dialog.open()))
			return;
		for (MetadataResource r : Utils.nonNullList(dialog.getSelected())) {
			// A pick already present with the same type and full name is skipped, so adding one
			// component twice keeps a single row; each added entry is a new resource built from
			// the pick.
			if (members.stream().noneMatch(m -> m.getType() == r.getType() && m.getFullName().equals(r.getFullName())))
				members.add(new MetadataResource(r.getType(), r.getFullName()));
		}
		refresh();
	}

	private void deleteSelected() {
		List<MetadataResource> selected = table.getItems();
		if (selected.isEmpty())
			return;
		members.removeAll(selected);
		refresh();
	}

	private void refresh() {
		// Sorts members in place by type name and then full name; the table gets a copy, so its
		// list and members stay separate objects.
		members.sort(Comparator.comparing((MetadataResource r) -> r.getType().name()).thenComparing(MetadataResource::getFullName));
		table.setItems(new ArrayList<>(members));
		setDirty(true);
	}

	private void setDirty(boolean dirty) {
		if (loading)
			return;
		this.dirty = dirty;
		dirtyListeners.forEach(l -> l.accept(dirty));
	}

	public void addDirtyListener(Consumer<Boolean> listener) {
		dirtyListeners.add(listener);
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * The editor writes the content to the file; this only marks the form as saved.
	 */
	public void save() {
		setDirty(false);
	}

	public void setFile(File file) {
		this.file = file;
	}

}
