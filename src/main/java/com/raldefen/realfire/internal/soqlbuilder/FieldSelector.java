/*
 * A filter box over a check tree of fields. setSobjectDetails sets the root object, and refresh
 * rebuilds the top level from the root's filtered fields and, when relationships are included,
 * from its parent lookup and child relationship nodes. A relationship node holds a placeholder
 * child and load data, and expand replaces the placeholder with the related object's fields the
 * first time it opens. Checked paths are kept in the selected set, outside the tree, so they
 * survive rebuilds and filtering. onChange runs after each check change, and a double-click checks
 * the highlighted field and then runs onDone.
 */
package com.raldefen.realfire.internal.soqlbuilder;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Check tree of an object's fields. With relationships, parent lookups open to the parent's
 * fields ("Owner.Name") and child relationships to the child's fields ("Contacts.Email"), loaded
 * when first expanded.
 */
public class FieldSelector extends Composite {

	/**
	 * Key for a field item's full dotted path; relationship nodes and placeholders have none.
	 */
	private static final String PATH = "path";
	/**
	 * Key for the {prefix, objectName} pair on an unexpanded relationship node; it is cleared once
	 * the node is loaded.
	 */
	private static final String LOAD = "load";

	private SalesforceConnection connection;
	private FieldPickerOptions options;
	private SobjectDetails sobjectDetails;
	private Text filterText;
	private Tree tree;
	/**
	 * Keeps the order in which fields were checked and drops duplicates.
	 */
	private Set<String> selected = new LinkedHashSet<>();

	public FieldSelector(Composite parent, SalesforceConnection connection, FieldPickerOptions options) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.options = options;
		setLayout(Utils.createGridLayout(1, 0, 5));

		filterText = new Text(this, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL);
		filterText.setMessage("Filter fields");
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Each keystroke rebuilds the tree, so expanded relationship nodes fall back to
		// placeholders.
		filterText.addModifyListener(e -> refresh());

		tree = new Tree(this, SWT.BORDER | SWT.CHECK | SWT.V_SCROLL);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tree.addListener(SWT.Expand, e -> expand((TreeItem) e.item));
		tree.addListener(SWT.Selection, e -> {
			// Selection fires both for highlighting and for toggling a check; only check toggles
			// go on.
			if (e.detail == SWT.CHECK) {
				onChecked((TreeItem) e.item);
			}
		});
		tree.addListener(SWT.DefaultSelection, e -> {
			// onDone runs only when a field item was actually checked.
			if (selectCurrentField() && options.getOnDone() != null) {
				options.getOnDone().run();
			}
		});
	}

	public void setSobjectDetails(SobjectDetails sobjectDetails) {
		// The checked paths are kept when the same object is set again (the name is compared
		// ignoring case) or when either value is null; they are cleared only when the object
		// changes.
		if (this.sobjectDetails != null && sobjectDetails != null
				&& !this.sobjectDetails.getName().equalsIgnoreCase(sobjectDetails.getName())) {
			selected.clear();
		}
		this.sobjectDetails = sobjectDetails;
		refresh();
	}

	public SobjectDetails getSobjectDetails() {
		return sobjectDetails;
	}

	/** The checked field paths, in the order they were checked. */
	public List<String> getSelectedFields() {
		return new ArrayList<>(selected);
	}

	/** Checks the highlighted field; false when no field is highlighted. */
	public boolean selectCurrentField() {
		TreeItem[] selection = tree.getSelection();
		// Relationship nodes and placeholders have no path and cannot be picked.
		if (selection.length == 0 || selection[0].getData(PATH) == null) {
			return false;
		}
		selection[0].setChecked(true);
		onChecked(selection[0]);
		return true;
	}

	private void refresh() {
		tree.removeAll();
		if (sobjectDetails == null) {
			return;
		}
		String filter = filterText.getText().trim().toLowerCase();
		for (SobjectField f : sobjectDetails.getFields()) {
			// The filter matches the name or the label, ignoring case; "acc" matches "AccountId
			// (Account ID)".
			if (isShown(f) && (filter.isEmpty() || (f.getName() + " " + f.getLabel()).toLowerCase().contains(filter))) {
				addField(null, "", f);
			}
		}
		if (options.isIncludeRelationships()) {
			// Relationship nodes are filtered on the relationship name only; an empty filter is
			// contained in every name, so it shows them all.
			addParents(null, "", sobjectDetails, filter);
			for (ChildField c : sobjectDetails.getChildRelationships()) {
				// Child relationships without a name are skipped; a node with prefix "Contacts."
				// gives its fields paths such as "Contacts.Email".
				if (c.getRelationshipName() != null && c.getRelationshipName().toLowerCase().contains(filter)) {
					addNode(null, c.getRelationshipName() + " [" + c.getChildSObject() + "]", c.getRelationshipName() + ".",
							c.getChildSObject());
				}
			}
		}
	}

	private boolean isShown(SobjectField f) {
		return (options.isShowDeprecated() || !f.isDeprecatedAndHidden())
				&& (options.getFieldFilter() == null || options.getFieldFilter().test(f));
	}

	private TreeItem addField(TreeItem parent, String prefix, SobjectField f) {
		TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
		item.setText(prefix + f.getName() + " (" + f.getLabel() + ")");
		item.setData(PATH, prefix + f.getName());
		// Restores the check mark from the selected set, so checks survive rebuilds.
		item.setChecked(selected.contains(prefix + f.getName()));
		return item;
	}

	private void addParents(TreeItem parent, String prefix, SobjectDetails details, String filter) {
		for (SobjectField f : details.getFields()) {
			if (f.isTypeReference() && f.getRelationshipName() != null && !f.getReferenceTo().isEmpty()
					&& f.getRelationshipName().toLowerCase().contains(filter)) {
				// Only the first referenced object is offered; for example, the text "Owner >
				// User" goes with the prefix "Owner.".
				addNode(parent, prefix + f.getRelationshipName() + " > " + f.getReferenceTo().get(0),
						prefix + f.getRelationshipName() + ".", f.getReferenceTo().get(0));
			}
		}
	}

	/** A relationship node; a blank child stands in for its fields until it is expanded. */
	private void addNode(TreeItem parent, String text, String prefix, String objectName) {
		TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
		item.setText(text);
		item.setData(LOAD, new String[] { prefix, objectName });
		// The placeholder child makes the tree show an expand arrow.
		new TreeItem(item, SWT.NONE);
	}

	private void expand(TreeItem item) {
		String[] load = (String[]) item.getData(LOAD);
		if (load == null) {
			return;
		}
		// Cleared before loading, so expanding the node again neither reloads it nor duplicates
		// its children.
		item.setData(LOAD, null);
		item.removeAll();
		SobjectDetails details = connection.getObjectDetails(load[1]);
		for (SobjectField f : details.getFields()) {
			if (isShown(f)) {
				addField(item, load[0], f);
			}
		}
		// A parent's own lookups open further; child relationships stay one level deep.
		if (!sobjectDetails.isChildField(Dtils.firstNotBlank(load[0].split("\\.")[0], ""))) {
			// The empty filter shows every lookup of the related object, whatever the filter box
			// holds.
			addParents(item, load[0], details, "");
		}
	}

	private void onChecked(TreeItem item) {
		if (item.getData(PATH) == null) {
			// Anything without a path is unchecked again.
			item.setChecked(false);
			return;
		}
		// In single-select mode the set is cleared and every other item is unchecked, including
		// nested ones reached through collectItems.
		if (!options.isMultiple() && item.getChecked()) {
			selected.clear();
			List<TreeItem> all = new ArrayList<>();
			collectItems(tree.getItems(), all);
			all.stream().filter(i -> i != item).forEach(i -> i.setChecked(false));
		}
		if (item.getChecked()) {
			selected.add((String) item.getData(PATH));
		} else {
			selected.remove(item.getData(PATH));
		}
		if (options.getOnChange() != null) {
			options.getOnChange().run();
		}
	}

	private void collectItems(TreeItem[] items, List<TreeItem> all) {
		for (TreeItem i : items) {
			// Depth first, and placeholder children are included.
			all.add(i);
			collectItems(i.getItems(), all);
		}
	}
}
