/*
 * Side panel that shows extra details for whichever field of one object is selected. Each call to
 * setField empties an inner container and rebuilds it with a heading and one widget. The first
 * matching kind wins: picklist-based fields show their values, reference fields their references,
 * fields with a formula the formula text, and any other field a message. A null field shows a
 * prompt to pick one.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.common.widgets.TextViewerWidget;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class FieldInfoPanel extends SubscribedPanel {
	private SalesforceConnection connection;
	private SobjectDetails objectDetails;
	private SobjectField field;
	private Composite container;

	public FieldInfoPanel(Composite parent, SalesforceConnection connection, SobjectDetails objectDetails) {
		super(parent, SWT.NONE);
		
		this.connection = connection;
		this.objectDetails = objectDetails;
		// Content goes into this nested panel so clearing its children never removes the panel
		// itself.
		container = new SubscribedPanel(this);
	}

	public void setField(SobjectField field) {
		this.field = field;
		// setField can arrive after disposal; the field is still recorded, but nothing is rebuilt.
		if (UiUtils.isDisposed(container)) {
			return;
		}
		UiUtils.clearChildren(container);
		showFieldInfo();
		// Relayout after the rebuild so the newly created children get sized.
		container.layout(true);
	}

	private void showFieldInfo() {
		if (field == null) {
			new MessagePanel(container, "Please select a field to see some of its information here");
			return;
		}

		if (field.isTypePicklistBased()) {
			addHeading("Picklist Values");
			new PicklistValuesWidget(container, connection, objectDetails.getName(), field.getName());
		} else if (field.isTypeReference()) {
			addHeading("References");
			new ReferencesWidget(container, connection, objectDetails.getName(), field.getName());
		} else if (Dtils.isNotBlank(field.getCalculatedFormula())) {
			addHeading("Formula");
			new TextViewerWidget(container, false, true, true, EditorLanguage.java).setContent(EditorLanguage.java, field.getCalculatedFormula());
		} else {
			// Even the fallback gets a heading, which then reads as just the field's UI label
			// followed by a space.
			addHeading("");
			new MessagePanel(container, "No additional information to show for selected field");
		}
	}

	private void addHeading(String heading) {
		Label label = new Label(container, SWT.NONE);
		label.setText(field.getUILabel() + " " + heading);
	}
}
