/*
 * Shows two labelled text boxes, limit then offset, in a four-column grid so each label sits
 * beside its box. Keystrokes other than digits are refused, every edit calls the shared onChange
 * callback, and the getters return the trimmed text.
 */
package com.raldefen.realfire.internal.soqlbuilder;

import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Limit and offset of the query; only digits can be typed.
 */
public class LimitOffsetPanel extends Composite {

	private Text limitText;
	private Text offsetText;

	public LimitOffsetPanel(Composite parent, Runnable onChange) {
		super(parent, SWT.NONE);
		setLayout(Utils.createGridLayout(4, 0, 5));
		limitText = addField("Limit", onChange);
		offsetText = addField("Offset", onChange);
	}

	private Text addField(String label, Runnable onChange) {
		new Label(this, SWT.NONE).setText(label);
		Text text = new Text(this, SWT.BORDER);
		GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		data.widthHint = 80;
		text.setLayoutData(data);
		// Any insertion containing a non-digit is vetoed whole, so pasting "10a" inserts nothing;
		// deletions carry empty text, and allMatch on an empty stream is true, so they always
		// pass.
		text.addVerifyListener(e -> e.doit = e.text.chars().allMatch(Character::isDigit));
		text.addModifyListener(e -> onChange.run());
		return text;
	}

	public String getLimit() {
		// Empty when nothing is typed.
		return limitText.getText().trim();
	}

	public String getOffset() {
		return offsetText.getText().trim();
	}
}
