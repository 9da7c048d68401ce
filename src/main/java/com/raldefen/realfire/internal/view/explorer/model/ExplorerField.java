/*
 * Leaf node for one sobject field. Its label is built from the field's name and label plus the
 * extended type, and its tooltip gives the qualified name and type. It reports no children and no
 * searching inside.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import org.eclipse.jface.viewers.StyledString;

/**
 * One field of an object.
 */
public class ExplorerField extends ExplorerBase {

	private final SobjectField field;

	public ExplorerField(ExplorerBase parent, SobjectField field) {
		super(parent, parent.getConnection());
		this.field = field;
	}

	public SobjectField getField() {
		return field;
	}

	public String getQualifiedName() {
		// Joins the field's sobject and name with a dot, e.g. "Account.Name". The tooltip reuses
		// this as "Account.Name : " followed by the extended type.
		return field.getSobject() + "." + field.getName();
	}

	@Override
	public String getName() {
		return field.getName();
	}

	@Override
	protected String getImageId() {
		return field.isCustom() ? "field_custom.png" : "field.png";
	}

	@Override
	protected StyledString getLabelInternal() {
		return styledName(field.getName(), field.getLabel()).append(" " + field.getTypeExtended(), StyledString.DECORATIONS_STYLER);
	}

	@Override
	public String getTooltip() {
		return getQualifiedName() + " : " + field.getTypeExtended();
	}

	@Override
	public String getSearchKey() {
		// The search key holds both the API name and the label, so either one finds the field.
		return field.getName() + " " + field.getLabel();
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
