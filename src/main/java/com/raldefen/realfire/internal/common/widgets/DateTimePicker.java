/*
 * A compact date or date-time input: a trimmed text field plus a calendar toolbar button. The
 * button opens a DateTimeDialog seeded with the current value. Only an OK result writes the chosen
 * value back through setValue. The text is the only stored state, and getValue parses it again on
 * each call.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;

import java.time.ZonedDateTime;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DateTimePicker extends Composite {
	private TrimmedTextField textField;
	private Toolbar calendarButton;

	/**
	 * This is passed to DateTimeDialog to decide whether a time part is picked along with the
	 * date.
	 */
	private boolean withTime;
	/**
	 * Only setValue calls fireChange. Text typed straight into the field does not notify this
	 * listener.
	 */
	private Consumer<ZonedDateTime> changeListener;

	public DateTimePicker(Composite parent, boolean withTime) {
		super(parent, SWT.NONE);
		this.withTime = withTime;
		GridLayout gl_panel = new GridLayout(2, false);
		gl_panel.marginWidth = 0;
		gl_panel.marginHeight = 0;
		setLayout(gl_panel);

		textField = new TrimmedTextField(this);
		textField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		calendarButton = new Toolbar(this);
		calendarButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		calendarButton.addButton("calendar.png", "Opens the Datetime picker popup", this::openPicker);
	}

	private void openPicker() {
		DateTimeDialog picker = new DateTimeDialog(Utils.getModalShell(), getValue(), withTime);
		// JFace returns 0 (Window.OK) for OK. Any other result, such as cancel or closing the
		// dialog, leaves the field unchanged.
		if(Utils.isZero(picker.open())) {
			setValue(picker.getValue());
		}
	}
	
	@Override
	protected void checkSubclass() { }

	public ZonedDateTime getValue() {
		// TrimmedTextField returns null for empty or whitespace-only text, so a cleared field
		// gives a null value instead of a parse attempt.
		if(Dtils.isBlank(textField.getText())) {
			return null;
		}
		return Utils.parseDatetime(textField.getText());
	}

	public void setValue(ZonedDateTime value) {
		textField.setText(formatDateTime(value));
		// The listener gets the value parsed back from the formatted text, not the argument
		// itself. A null argument clears the field and reports null.
		fireChange();
	}
	private void fireChange() {
		if(changeListener !=null) {
			changeListener.accept(getValue());
		}
	}

	private String formatDateTime(ZonedDateTime dt) {
		if(dt == null) {
			return "";
		}
		
		return Dtils.emptyIfNull(Utils.formatDatetimePreference(dt));
	}

	public void setChangeListener(Consumer<ZonedDateTime> changeListener) {
		this.changeListener = changeListener;
	}
}
