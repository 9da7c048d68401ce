/*
 * Collects filter criteria for metadata components and reports them to an optional consumer. The
 * criteria are the source checkboxes, name, parent, creator and modifier text, and created and
 * modified date ranges. Every widget change calls scheduleUpdate, which feeds a 500 ms debounced
 * function. When it fires, the widget values are copied into the one MetadataComponentFilter this
 * panel keeps, and that instance is passed to the consumer. Because the same object is reused, a
 * consumer that holds on to it sees later changes.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.realfire.internal.common.widgets.DateTimePicker;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.TrimmedTextField;
import com.raldefen.realfire.internal.deployments.model.MetadataComponentFilter;
import com.raldefen.realfire.internal.ui.Utils;
import com.github.underscore.$;
import com.github.underscore.Function;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MetadataFilterPanel extends SubscribedComposite {

	private Text nameFilter;
	private Text parentFilter;
	private Text modifiedByFilter;

	private TrimmedTextField createdByFilter;

	private Button packagedAppsButton;
	private Button orgLocalButton;

	private DateTimePicker createdToField;
	private DateTimePicker createdFromField;

	private DateTimePicker modifiedFromField;
	private DateTimePicker modifiedToField;

	private Consumer<MetadataComponentFilter> onChange;
	/**
	 * Created once and changed in place by pushFilter; every notification passes this same
	 * instance.
	 */
	private MetadataComponentFilter filter = new MetadataComponentFilter();

	/**
	 * Built only when a consumer is given.
	 */
	private Function<Void> debouncedUpdate;

	public MetadataFilterPanel(Composite parent, Consumer<MetadataComponentFilter> onChange) {
		super(parent, SWT.NONE, 3);

		HelpLabel label = new HelpLabel(this, "Source", "Select source of Components");
		// The label spans two rows so both checkboxes sit beside it.
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 2));

		orgLocalButton = new Button(this, SWT.CHECK);
		orgLocalButton.setText("Org Local");
		// Org local components are included by default; packaged app components start unchecked.
		orgLocalButton.setSelection(true);
		orgLocalButton.addSelectionListener(Utils.createSelectionListener(e -> scheduleUpdate()));

		// Empty label used as a grid filler beside the checkbox.
		new Label(this, SWT.NONE);

		packagedAppsButton = new Button(this, SWT.CHECK);
		packagedAppsButton.setText("Packaged Apps");
		packagedAppsButton.addSelectionListener(Utils.createSelectionListener(e -> scheduleUpdate()));

		new Label(this, SWT.NONE);

		label = new HelpLabel(this, "Name", "Matches Component Name");

		nameFilter = new TrimmedTextField(this, SWT.BORDER);
		nameFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		nameFilter.addModifyListener(Utils.createModifyListener(m -> scheduleUpdate()));

		label = new HelpLabel(this, "Parent", "Matches Component Parent Name");

		parentFilter = new TrimmedTextField(this, SWT.BORDER);
		parentFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		parentFilter.addModifyListener(Utils.createModifyListener(m -> scheduleUpdate()));

		label = new HelpLabel(this, "Modified By", "Matches Modified By");

		modifiedByFilter = new Text(this, SWT.BORDER);
		modifiedByFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		modifiedByFilter.addModifyListener(Utils.createModifyListener(m -> scheduleUpdate()));

		label = new HelpLabel(this, "Modified Date", "Select the Date range to match Modified Date by");
		// Spans two rows so the from and to pickers stack beside one label.
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));

		modifiedFromField = new DateTimePicker(this, false);
		modifiedFromField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		modifiedFromField.setChangeListener(instant -> scheduleUpdate());

		modifiedToField = new DateTimePicker(this, false);
		modifiedToField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		modifiedToField.setChangeListener(instant -> scheduleUpdate());

		label = new HelpLabel(this, "Created By", "Matches Created By Name");

		createdByFilter = new TrimmedTextField(this, SWT.BORDER);
		createdByFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		createdByFilter.addModifyListener(Utils.createModifyListener(m -> scheduleUpdate()));

		label = new HelpLabel(this, "Created Date", "Select the Date range to match Created Date by");
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));

		createdFromField = new DateTimePicker(this, false);
		createdFromField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		createdFromField.setChangeListener(instant -> scheduleUpdate());

		createdToField = new DateTimePicker(this, false);
		createdToField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		createdToField.setChangeListener(instant -> scheduleUpdate());

		this.onChange = onChange;
		if (onChange != null) {
			// Each call restarts the 500 ms wait, so typing several characters produces one update
			// 500 ms after the last keystroke. The debounced call may run off the UI thread, so
			// reading the widgets and notifying the consumer are posted to the UI thread.
			debouncedUpdate = $.debounce(() -> {
				Utils.runInUiThread(() -> {
					pushFilter();
					onChange.accept(filter);
				});
				// Function<Void> needs a return value, and null is the only value of Void.
				return null;
			}, 500);
		}
	}

	private void scheduleUpdate() {
		// no listener was given, so there is nothing to notify
		if (debouncedUpdate != null) {
			debouncedUpdate.apply();
		}
	}

	private void pushFilter() {
		// Every widget is read on each update, so the filter reflects the whole panel rather than
		// only the control that changed.
		filter.showOrgLocal = orgLocalButton.getSelection();
		filter.showPackagedApps = packagedAppsButton.getSelection();

		filter.name = nameFilter.getText();
		filter.parent = parentFilter.getText();

		filter.createdBy = createdByFilter.getText();
		filter.createdDateFrom = createdFromField.getValue();
		filter.createdDateTo = createdToField.getValue();

		filter.modifiedBy = modifiedByFilter.getText();
		filter.modifiedDateFrom = modifiedFromField.getValue();
		filter.modifiedDateTo = modifiedToField.getValue();

		// Called after all fields are set, so the searchers are rebuilt from the complete current
		// criteria.
		filter.updateSearchers();
	}
}
