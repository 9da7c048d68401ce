/*
 * Tree leaf for one child relationship of an object. It wraps a ChildField and shows the
 * relationship name followed by the child sobject. Both names go into its search key, and it
 * reports no children and no searching inside.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.realfire.internal.connection.model.sobject.ChildField;

import org.eclipse.jface.viewers.StyledString;

/**
 * One child relationship of an object, e.g. Contacts of Account.
 */
public class ExplorerChildField extends ExplorerBase {

	private final ChildField childField;

	public ExplorerChildField(ExplorerBase parent, ChildField childField) {
		super(parent, parent.getConnection());
		this.childField = childField;
	}

	public ChildField getChildField() {
		return childField;
	}

	@Override
	public String getName() {
		return childField.getRelationshipName();
	}

	@Override
	protected String getImageId() {
		return "icons2/childRelation.png";
	}

	@Override
	protected StyledString getLabelInternal() {
		// For a relationship named Contacts whose child sobject is Contact, the label reads
		// "Contacts <- Contact", with the arrow part drawn in the decorations style.
		return new StyledString(getName()).append(" <- " + childField.getChildSObject(), StyledString.DECORATIONS_STYLER);
	}

	@Override
	public String getSearchKey() {
		// Searching for either the relationship name or the child sobject finds this node.
		return getName() + " " + childField.getChildSObject();
	}

	@Override
	public boolean hasChildren() {
		return false;
	}

	@Override
	public boolean canSearchInside() {
		return false;
	}
}
