package com.raldefen.realfire.ui.model;

/**
 * A custom label component of a connection.
 */
public abstract class CustomLabel extends Component {

	protected CustomLabel(ComponentGroup group, String fullName) {
		super(group, fullName);
	}

	/**
	 * The default (untranslated) text of the label.
	 */
	public abstract String getValue();
}
