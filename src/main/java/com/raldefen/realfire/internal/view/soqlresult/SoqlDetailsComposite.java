/*
 * Builds a read-only, wrapping text panel showing the SQL in red, then, when not blank, the user's
 * SOQL and the SOQL actually executed in dark blue, each under a heading and divider line. The
 * caret is moved to the start at the end so the top of the text is in view.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.ColoredTextArea;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class SoqlDetailsComposite extends SubscribedPanel {

	public SoqlDetailsComposite(Composite parent, SalesforceConnection conn, String userSoql, String sfdcSoql, String sql) {
		super(parent, SWT.NONE);
		var txt = new ColoredTextArea(this, SWT.BORDER | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
		// sql is trimmed without a check, so it must not be null; the two SOQL texts may be null
		// or blank.
		txt.appendRed(sql.trim() + "\n");
		if (Dtils.isNotBlank(userSoql)) {
			txt.appendDarkBlue("\nUser Soql\n-----------------------------------------------------------------------------\n" + userSoql + "\n");
		}
		if (Dtils.isNotBlank(sfdcSoql)) {
			txt.appendDarkBlue("\nExecuted Soql\n-----------------------------------------------------------------------------\n" + sfdcSoql + "\n");
		}

		txt.moveCaretToStart();

	}
}
