/*
 * Lets the user pick the target sObject, and for upserts the field to match on; the offered
 * objects are filtered by what the load type permits. The constructor fills the object combo from
 * the filtered list, and object selection drives updateUpsertFields. It then fills the upsert
 * choices for the initial selection and restores earlier choices from the properties. save writes
 * the choices back. isValid reports the first missing choice to errorConsumer and moves focus to
 * the control at fault.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.connection.ConnectionMode;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.connection.picker.SobjectComboComposite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SobjectImportPanel extends AbstractOptionsPanel {
	private SalesforceConnection salesforceConnection;
	private SobjectComboComposite sobjectCombo;
	private List<SobjectSummary> sobjects;
	private PropertiesBase<?> properties;
	private OptionCombo upsertFieldCombo;
	private DataloadType loadType;

	public SobjectImportPanel(Composite parent, SalesforceConnection salesforceConnection, DataloadType loadType,
			PropertiesBase<?> properties, Runnable onChange, Consumer<StatusMessage> errorConsumer) {
		super(parent, properties, onChange, errorConsumer);
		this.salesforceConnection = salesforceConnection;

		this.loadType = loadType;
		this.properties = properties;

		setLayout(new GridLayout(2, false));

		Label label = new Label(this, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		label.setText("Object");

		// The selectable list is computed once here; each later selection change calls
		// updateUpsertFields.
		sobjectCombo = new SobjectComboComposite(this, ConnectionMode.insert, selectableSobjects(), null,
				this::updateUpsertFields);
		sobjectCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// upsertFieldCombo exists only for upsert loads, and every other use of it is guarded by
		// isUpsert.
		if (loadType.isUpsert()) {
			label = new Label(this, SWT.NONE);
			label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
			label.setText("Upsert Field");

			upsertFieldCombo = new OptionCombo(this, new HashMap<>(), null);
			upsertFieldCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

			updateUpsertFields(sobjectCombo.getSelected());
		}
		// Runs after the upsert combo exists, since it may set that combo's text.
		restoreSelection();
	}

	/**
	 * The object list is fetched once and cached. With no connection the cache stays null and an
	 * empty list is returned.
	 */
	private List<SobjectSummary> selectableSobjects() {
		if (sobjects == null) {
			sobjects = salesforceConnection == null ? null : salesforceConnection.getSobjectsList(false).getSobjects();
		}
		return sobjects == null ? new ArrayList<>()
				: sobjects.stream().filter(this::isSelectable).collect(Collectors.toList());

	}

	/**
	 * Custom metadata objects pass for insert, update, upsert and delete whatever their flags, but
	 * not for undelete or purge. A load type matching none of the branches accepts every object.
	 */
	private boolean isSelectable(SobjectSummary sobject) {
		if (loadType.isInsert()) {
			return sobject.isCreateable() || sobject.isCustomMetadataObject();
		} else if (loadType.isUpdate()) {
			return sobject.isUpdateable() || sobject.isCustomMetadataObject();
		} else if (loadType.isUpsert()) {
			return sobject.isCreateable() || sobject.isUpdateable() || sobject.isCustomMetadataObject();
		} else if (loadType.isDelete()) {
			return sobject.isDeletable() || sobject.isCustomMetadataObject();
		} else if (loadType.isUndelete()) {
			return sobject.isUndeletable();
		} else if (loadType.isPurge()) {
			return sobject.isDeletable();
		}
		return true;
	}

	/**
	 * Returns at once for non-upsert loads or an empty selection, so the initial call with nothing
	 * selected is harmless.
	 */
	private void updateUpsertFields(SobjectSummary sobjectSummary) {
		if (!loadType.isUpsert() || sobjectSummary == null) {
			return;
		}
		SobjectDetails sobject = salesforceConnection.getObjectDetails(sobjectSummary.getName());
		Map<String, String> items = null;
		// A custom metadata object offers only DeveloperName. Other objects offer their upsert
		// fields, keyed and labelled by field name; Collectors.toMap throws if two fields share a
		// name.
		if (sobject.isCustomMetadataObject()) {
			items = Dtils.mapOf("DeveloperName", "DeveloperName");
		} else {
			items = sobject.getUpsertFields().stream()
					.collect(Collectors.toMap(SobjectField::getName, SobjectField::getName));
		}
		upsertFieldCombo.setOptions(items);
		// Each new object selection resets the choice to Id.
		upsertFieldCombo.setText("Id");
	}

	private void restoreSelection() {

		String sobjectsName = properties.getString("sobject");
		if (StringUtils.isNotBlank(sobjectsName) && salesforceConnection != null) {
			SobjectSummary sobject = salesforceConnection.getSobjectSummary(sobjectsName);
			sobjectCombo.setSelected(sobject);
		}
		// The upsert field is restored after the object, so an Id reset triggered by the object
		// selection cannot overwrite the stored choice.
		if (loadType.isUpsert()) {
			String upsertField = properties.getString("upsert_field");
			if (StringUtils.isNotBlank(upsertField)) {
				upsertFieldCombo.setText(upsertField);
			}
		}
	}

	/**
	 * An empty override, so SWT's subclassing check does not reject this Composite subclass.
	 */
	@Override
	protected void checkSubclass() {
	}

	@Override
	protected void save() {
		// Stores null when no object is selected, and clears upsert_field for non-upsert loads.
		properties.setString("sobject",
				sobjectCombo.getSelected() == null ? null : sobjectCombo.getSelected().getName());
		properties.setString("upsert_field",
				loadType.isUpsert() ? upsertFieldCombo.getText() : null);
	}

	@Override
	public boolean isValid() {
		// Only the first missing choice is reported per call.
		if (sobjectCombo.getSelected() == null) {
			errorConsumer.accept(StatusMessage.of("Please select sobject to import data into"));
			sobjectCombo.setFocus();
			return false;
		} else if (loadType.isUpsert() && StringUtils.isBlank(upsertFieldCombo.getText())) {
			errorConsumer.accept(StatusMessage.of("Please select a Upsert field"));
			upsertFieldCombo.setFocus();
			return false;
		}
		return true;
	}
}
