/*
 * One row of an order-by editor: a read-only combo of the object's sortable fields, a direction
 * combo and a nulls-placement combo, then + and - buttons. The row keeps an id and passes it to
 * onAdd and onRemove, so the owner can tell which row was clicked. A change to any combo calls
 * onChange. reset returns the row to no field, asc and the empty nulls item, and getOrderByClause
 * joins the three combo texts.
 */
package com.raldefen.realfire.internal.soqlbuilder;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * One sort: a sortable field, its direction and where nulls go, with buttons to add a row after
 * it or remove it.
 */
public class OrderByRow extends Composite {

	private final String id;
	private Combo fieldCombo;
	private Combo directionCombo;
	private Combo nullsCombo;

	public OrderByRow(Composite parent, SalesforceConnection connection, SobjectDetails sobjectDetails, String id,
			Runnable onChange, Consumer<String> onAdd, Consumer<String> onRemove) {
		super(parent, SWT.NONE);
		this.id = id;
		setLayout(Utils.createGridLayout(5, 0, 5));
		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		fieldCombo = new Combo(this, SWT.READ_ONLY);
		fieldCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// With no object details the field combo stays empty, so isComplete stays false.
		if (sobjectDetails != null) {
			sobjectDetails.getFields(SobjectField::isSortable).forEach(f -> fieldCombo.add(f.getName()));
		}
		directionCombo = new Combo(this, SWT.READ_ONLY);
		directionCombo.setItems("asc", "desc");
		nullsCombo = new Combo(this, SWT.READ_ONLY);
		nullsCombo.setItems("", "nulls first", "nulls last");
		// Runs after setItems, since select(0) needs an item at index 0 to select anything.
		reset();

		for (Combo c : new Combo[] { fieldCombo, directionCombo, nullsCombo }) {
			c.addSelectionListener(Utils.createSelectionAdapter(e -> onChange.run()));
		}
		Button add = new Button(this, SWT.PUSH);
		add.setText("+");
		add.addSelectionListener(Utils.createSelectionAdapter(e -> onAdd.accept(id)));
		Button remove = new Button(this, SWT.PUSH);
		remove.setText("-");
		// Remove runs onRemove first and then onChange, so the change listener runs after the
		// owner has handled the removal; the + button calls only onAdd.
		remove.addSelectionListener(Utils.createSelectionAdapter(e -> {
			onRemove.accept(id);
			onChange.run();
		}));
	}

	public String getId() {
		return id;
	}

	public void reset() {
		fieldCombo.deselectAll();
		directionCombo.select(0);
		nullsCombo.select(0);
	}

	public boolean isComplete() {
		// Only the field decides completeness, because reset always leaves direction and nulls
		// with a selection.
		return fieldCombo.getSelectionIndex() >= 0;
	}

	/** For example "Name desc nulls last". */
	public String getOrderByClause() {
		// The empty nulls item leaves a trailing space, which trim drops: "Name asc " becomes
		// "Name asc".
		return (fieldCombo.getText() + " " + directionCombo.getText() + " " + nullsCombo.getText()).trim();
	}
}
