/*
 * Labels a tab for display as Label (Name), falling back to the bare name when there is no label.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.common.core.utils.UILabelProvider;

/**
 * A TabDefinition record.
 */
public class TabRecord extends SfdcRecord implements UILabelProvider {

	@Override
	public String getUILabel() {
		return getLabel() == null ? getName() : getLabel() + " (" + getName() + ")";
	}
}
