/*
 * Modal dialog for picking a date, and optionally a time, starting from a given ZonedDateTime. The
 * constructor stores the start value. createDialogArea builds the pickers and fills them from that
 * value. okPressed rebuilds the value from the pickers before the dialog closes, and getValue
 * returns it afterwards. On cancel, getValue still returns the start value.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.type.DateHandler;
import com.raldefen.common.core.type.DateParts;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;

public class DateTimeDialog extends BaseDialog2 {

    private DateTime datePicker;
    private DateTime timePicker;
    /**
     * Holds the start value until OK is pressed, then the value read from the pickers.
     */
    private ZonedDateTime value;
    /**
     * Fixed at construction; it decides whether the time picker is built, filled and read.
     */
    private boolean showTime;

    public DateTimeDialog(Shell parentShell, ZonedDateTime value, boolean showTime) {
        super(parentShell);
        this.showTime = showTime;
        // A null value starts the pickers at the current time.
        this.value = (ZonedDateTime) Dtils.firstNotNull(value, ZonedDateTime.now());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(1,false));

        // Date picker
        datePicker = new DateTime(area, SWT.CALENDAR);
        datePicker.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1,1));

        // Time picker
        if(showTime) {
            // timePicker exists only when showTime is set, so every later access is guarded by
            // showTime.
            timePicker = new DateTime(area, SWT.TIME);
            timePicker.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        }

        // The value is split into fields in the preferences zone, so the pickers show its
        // wall-clock parts in that zone rather than in the value's own zone.
        DateParts dateTime = DateHandler.INSTANCE.getDateTimeParts(value, Preferences.getZoneId());
        datePicker.setYear(dateTime.getYear());
        // SWT DateTime months run 0–11 and DateParts months run 1–12, so March (3) becomes 2.
        datePicker.setMonth(dateTime.getMonth()-1);
        datePicker.setDay(dateTime.getDay());
        if(showTime) {
            timePicker.setHours(dateTime.getHour());
            timePicker.setMinutes(dateTime.getMinute());
            timePicker.setSeconds(dateTime.getSecond());
        }

        return area;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        // Passing true makes OK the default button, so Enter confirms the pick.
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // The month is shifted back to 1–12. Without the time picker the result is midnight, and
        // nanoseconds are always zero.
        value = ZonedDateTime.of(datePicker.getYear(), datePicker.getMonth()+1, datePicker.getDay(),
                showTime ? timePicker.getHours() : 0,
                showTime ? timePicker.getMinutes() : 0,
                showTime ? timePicker.getSeconds() : 0,
                0, ZoneId.of(Preferences.getTimezoneId()));

        // The parent closes the dialog only after value is rebuilt, so a caller sees the picked
        // value as soon as OK returns.
        super.okPressed();
    }

    public ZonedDateTime getValue() {
        return value;
    }

    @Override
    protected Point getInitialSize() {
        // Fixed 300×300 size, used instead of the dialog's computed preferred size.
        return new Point(300, 300);
    }
}
