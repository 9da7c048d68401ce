/*
 * Leaf node for one parent relationship. Its label is the relationship name, an arrow and the
 * object it points to, e.g. "Owner -> User". It reports no children and no searching inside.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.realfire.internal.model.ParentField;

import org.eclipse.jface.viewers.StyledString;

/**
 * One parent relationship of an object, e.g. Owner to User.
 */
public class ExplorerParentField extends ExplorerBase {

	private final ParentField parentField;

	public ExplorerParentField(ExplorerBase parent, ParentField parentField) {
		super(parent, parent.getConnection());
		this.parentField = parentField;
	}

	public ParentField getParentField() {
		return parentField;
	}

	@Override
	public String getName() {
		return parentField.getRelationshipName();
	}

	@Override
	protected String getImageId() {
		return "icons2/parentRelation.png";
	}

	@Override
	protected StyledString getLabelInternal() {
		return new StyledString(getName()).append(" -> " + parentField.getObjectName(), StyledString.DECORATIONS_STYLER);
	}

	@Override
	public String getSearchKey() {
		// The search key holds both the relationship name and the target object, so searching for
		// either one finds this node.
		return getName() + " " + parentField.getObjectName();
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
