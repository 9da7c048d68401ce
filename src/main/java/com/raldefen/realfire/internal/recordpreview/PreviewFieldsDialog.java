/*
 * Lets the user edit per-object preview field lists as plain text: the given lists are rendered
 * one line each, and on OK each non-blank line is parsed back into an object name and its trimmed,
 * non-blank field names. The dialog closes only when every line parses; the result is then read
 * through getSelectedFields.
 */
package com.raldefen.realfire.internal.recordpreview;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewFields;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the preview fields of each object, one object a line: "Account: Name, Industry, Phone".
 */
public class PreviewFieldsDialog extends BaseDialog2 {

	private String title;
	private String message;
	private List<RecordPreviewFields> fields;
	private List<RecordPreviewFields> selectedFields;
	private Text text;

	public PreviewFieldsDialog(Shell shell, String title, String message, List<RecordPreviewFields> fields) {
		super(shell, "PreviewFieldsDialog");
		this.title = title;
		this.message = message;
		this.fields = fields;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 450);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(title);
		setMessage(Dtils.firstNotBlank(message, "One object a line: Object: Field1, Field2, ..."));
		text = new Text(area, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		text.setLayoutData(Utils.fillGridData());
		text.setText(fields.stream().map(f -> f.getSobject() + ": " + String.join(", ", f.getFields()))
				.collect(Collectors.joining("\n")));
		return area;
	}

	@Override
	protected void okPressed() {
		List<RecordPreviewFields> parsed = new ArrayList<>();
		// Splits on any line break sequence, so Windows and Unix line ends both work.
		for (String line : text.getText().split("\\R")) {
			if (Dtils.isBlank(line))
				continue;
			int colon = line.indexOf(':');
			// A missing colon (-1) or one at the start (0) leaves the dialog open with an error
			// and keeps the earlier result.
			if (colon < 1) {
				setErrorMessage("Missing 'Object:' in line: " + line.trim());
				return;
			}
			// Only the text after the first colon is split; for "Account: Name, , Phone" the
			// result is Account with Name and Phone.
			List<String> names = Arrays.stream(line.substring(colon + 1).split(",")).map(String::trim)
					.filter(Dtils::isNotBlank).collect(Collectors.toList());
			parsed.add(new RecordPreviewFields(line.substring(0, colon).trim(), names));
		}
		selectedFields = parsed;
		super.okPressed();
	}

	/**
	 * Null until OK succeeds.
	 */
	public List<RecordPreviewFields> getSelectedFields() {
		return selectedFields;
	}
}
