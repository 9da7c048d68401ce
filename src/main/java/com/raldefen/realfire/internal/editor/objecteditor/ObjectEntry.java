package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.sforce.soap.metadata.CustomObject;

/**
 * A new custom object as a row of the add objects dialog, with the attributes of
 * ObjectFieldRegistry.
 */
public class ObjectEntry extends MetadataBase {

	public ObjectEntry() {
		super(CustomObject.class, Dtils.mapOf("Record Name Type", "Text", "Sharing Model", "Public Read/Write",
				"Deployment Status", "Deployed", "Allow Reports", true, "Allow Search", true));
	}

	/**
	 * Fills a blank plural label and record name from the label, and makes the API name end with
	 * __c.
	 */
	@Override
	public void normalize() {
		super.normalize();
		if (Dtils.isBlank(getLabel())) {
			return;
		}
		if (Dtils.isBlank(getString("Plural Label"))) {
			setValue("Plural Label", getLabel() + "s");
		}
		if (Dtils.isBlank(getString("Record Name"))) {
			setValue("Record Name", getLabel() + " Name");
		}
		if (!getApiName().endsWith("__c")) {
			setApiName(getApiName() + "__c");
		}
	}
}
