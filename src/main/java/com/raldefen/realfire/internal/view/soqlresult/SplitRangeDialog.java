/*
 * A dialog for choosing how a query is split into date ranges: the date field, a from and a to
 * bound, the days per range and a thread count. Each bound is either a preset number of months
 * before now or a custom date-time, whose picker is enabled only while Custom is chosen. The
 * controls start from the options stored in Preferences; on OK the input is validated, turned into
 * a new ScriptExecutionOptions with split ranges on, stored back to Preferences and exposed
 * through getOptions().
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.widgets.DateTimePicker;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.time.ZonedDateTime;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SplitRangeDialog extends BaseDialog2 {

	private DateTimePicker fromDatePicker;
	private DateTimePicker toDatePicker;
	private OptionCombo fromCombo;
	private Combo splitDaysCombo;
	private Button createdDateButton;
	private Button modifiedDateButton;
	/**
	 * Starts as the stored options; okPressed replaces it, so after Cancel getOptions() still
	 * returns the stored ones.
	 */
	private ScriptExecutionOptions options = Preferences.getSplitRagneOptions();
	private OptionCombo threadsCombo;
	private OptionCombo toCombo;

	public SplitRangeDialog(Shell parent) {
		super(parent, SplitRangeDialog.class.getSimpleName(), true);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 300);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Split Range Details");
		Composite body = (Composite) super.createDialogArea(parent);

		var panel = new Composite(body, SWT.NONE);
		panel.setLayout(new GridLayout(3, false));
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));
		new HelpLabel(panel, "Range Field", "");
		createdDateButton = new Button(panel, SWT.RADIO);
		createdDateButton.setText("Created Date");
		modifiedDateButton = new Button(panel, SWT.RADIO);
		// This default is overridden by loadOptions once all controls exist.
		modifiedDateButton.setSelection(true);
		modifiedDateButton.setText("Modified Date");

		new HelpLabel(panel, "Range", "");
		appendRangeUI(panel);

		new HelpLabel(panel, "Range Split Days", "");
		splitDaysCombo = new Combo(panel, SWT.BORDER);
		// The combo is editable, so any text can be typed; saveOptions falls back to 7 when it is
		// not a number.
		splitDaysCombo.setItems("1", "2", "3", "7", "15", "30");
		splitDaysCombo.setText("7");
		// Fills the third grid column so the Threads row starts on the left.
		new Label(panel, SWT.NONE);

		new HelpLabel(panel, "Threads", "Number of threads to use to run ranged queries");
		threadsCombo = new OptionCombo(panel, Dtils.mapOf("1", "1", "2", "2", "3", "3", "4", "4", "5", "5", "10", "10"), "5", true);

		// Options are loaded before the state updates so the pickers' enabled state follows the
		// stored from and to choices.
		loadOptions();
		updateFromState();
		updateToState();
		return body;

	}

	private void loadOptions() {
		// Any stored field other than SystemModStamp, ignoring case, selects Created Date.
		boolean isMod = options.getSplitRangeField().equalsIgnoreCase("SystemModStamp");
		modifiedDateButton.setSelection(isMod);
		createdDateButton.setSelection(!isMod);
		fromCombo.setText(options.getSplitRangeFrom());
		toCombo.setText(options.getSplitRangeTo());
		splitDaysCombo.setText(options.getSplitRangeDays() + "");
		threadsCombo.setText(options.getThreads() + "");

	}

	private void updateFromState() {
		var isCustom = isFromCustom();
		fromDatePicker.setEnabled(isCustom);
		if (isCustom) {
			fromDatePicker.setFocus();
		}
	}

	private void updateToState() {
		var isCustom = isToCustom();
		toDatePicker.setEnabled(isCustom);
		if (isCustom) {
			toDatePicker.setFocus();
		}
	}

	/**
	 * custom is the key of the Custom entry in buildRangeChoices.
	 */
	private boolean isFromCustom() {
		return fromCombo.getText().equals("custom");
	}

	private boolean isToCustom() {
		return toCombo.getText().equals("custom");
	}

	private void appendRangeUI(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		// Three columns: from combo, the word to and to combo on the first row; the from picker,
		// an empty cell and the to picker below.
		var layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		panel.setLayout(layout);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// From starts at key 1 (one month back) and To at key 0 (now).
		fromCombo = new OptionCombo(panel, buildRangeChoices(), "1");
		fromCombo.addChangeListener(s -> updateFromState());

		Label toLabel = new Label(panel, SWT.NONE);
		toLabel.setText("to");

		toCombo = new OptionCombo(panel, buildRangeChoices(), "0");
		toCombo.addChangeListener(s -> updateToState());

		fromDatePicker = new DateTimePicker(panel, true);
		var fromGd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		fromGd.widthHint = 175;
		fromDatePicker.setLayoutData(fromGd);
		new Label(panel, SWT.NONE);

		toDatePicker = new DateTimePicker(panel, true);
		var toGd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		toGd.widthHint = 175;
		toDatePicker.setLayoutData(toGd);
	}

	/**
	 * Keys count months back from now, 0 for Now up to 12, plus custom; each combo gets its own
	 * list.
	 */
	private List<Pair<String, String>> buildRangeChoices() {
		return Dtils.listOf(new Pair("0", "Now"), new Pair("1", "Last 1 Month"), new Pair("2", "Last 2 Months"), new Pair("3", "Last 3 Months"), new Pair("4", "Last 4 Months"),
				new Pair("5", "Last 5 Months"), new Pair("6", "Last 6 Months"), new Pair("7", "Last 7 Months"), new Pair("8", "Last 8 Months"), new Pair("9", "Last 9 Months"),
				new Pair("10", "Last 10 Months"), new Pair("11", "Last 11 Months"), new Pair("12", "Last 12 Months"), new Pair("custom", "Custom"));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// Invalid input keeps the dialog open with an error and stores nothing.
		if (!isValid()) {
			return;
		}
		saveOptions();
		Preferences.setSplitRagneOptions(options);
		super.okPressed();
	}

	private void saveOptions() {
		// A new object, so only the fields set below are carried over from this dialog.
		options = new ScriptExecutionOptions();
		options.setSplitRanges(true);
		options.setSplitRangeDays(Dtils.parseInt(splitDaysCombo.getText(), 7));
		options.setSplitRangeFrom(fromCombo.getText());
		options.setSplitRangeTo(toCombo.getText());

		// compute date values
		ZonedDateTime fromDate = null;
		ZonedDateTime toDate = null;

		if (isFromCustom()) {
			fromDate = fromDatePicker.getValue();
		}
		else {
			// A preset goes back whole months from now: key 3 gives now minus three months, key 0
			// gives now; unparsable text falls back to one month.
			fromDate = ZonedDateTime.now().plusMonths(-Dtils.parseInt(fromCombo.getText(), 1));
		}
		if (isToCustom()) {
			toDate = toDatePicker.getValue();
		}
		else {
			// The To fallback is also one month back, not now.
			toDate = ZonedDateTime.now().plusMonths(-Dtils.parseInt(toCombo.getText(), 1));
		}
		options.setSplitRangeFromTime(fromDate);
		options.setSplitRangeToTime(toDate);

		// Maps the radio choice back to the field names that loadOptions reads.
		options.setSplitRangeField(modifiedDateButton.getSelection() ? "SystemModStamp" : "CreatedDate");
		options.setThreads(Dtils.parseInt(threadsCombo.getText(), 5));
	}

	private boolean isValid() {
		// Custom bounds need a picked value; preset bounds always pass.
		if (isFromCustom() && fromDatePicker.getValue() == null) {
			setErrorMessage("Please specify from date/time");
			fromDatePicker.setFocus();
			return false;
		}

		if (isToCustom() && toDatePicker.getValue() == null) {
			setErrorMessage("Please specify to date/time");
			toDatePicker.setFocus();
			return false;
		}

		// Only blankness is checked; other non-numeric text passes and becomes 7 in saveOptions.
		if (Dtils.isBlank(splitDaysCombo.getText())) {
			setErrorMessage("Please specify split range days");
			splitDaysCombo.setFocus();
			return false;
		}

		return true;
	}

	public ScriptExecutionOptions getOptions() {
		return options;
	}
}
