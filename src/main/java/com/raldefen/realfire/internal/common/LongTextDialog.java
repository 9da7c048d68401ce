/*
 * Dialog for editing a long text in a CodeEditor, with a "Wrap Text" checkbox and a live character
 * count below it. On OK the dialog refuses blank text when required is true; otherwise it stores
 * the trimmed editor text, which getText returns after the dialog closes. Wrapping is a creation
 * style of the text widget, so toggleWrap rebuilds every control in the dialog area. toggleWrap
 * and updateCharCount use dialogArea, editor and charCountLabel, which only exist after
 * createDialogArea has run.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class LongTextDialog extends BaseDialog2 {
	private CodeEditor editor;
	private Composite dialogArea;
	boolean wrapText = true;
	Button wrapButton;
	private String title;
	private String message;
	private String text;
	private boolean required;
	private Label charCountLabel;

	public LongTextDialog(Shell shell, String title, String message, String text, boolean required) {
		super(shell, "LongTextDialog", false);
		this.title = title;
		this.message = message;
		this.text = text;
		this.required = required;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		dialogArea = (Composite) super.createDialogArea(parent);

		// Two columns let the checkbox and the count label share the row below the editor, which
		// spans both columns.
		GridLayout layout = (GridLayout) dialogArea.getLayout();
		layout.numColumns = 2;
		layout.marginWidth = 5;
		layout.marginHeight = 5;

		configureArea(dialogArea);

		createControls(dialogArea);

		setTitle(title);
		setMessage(message);

		return dialogArea;
	}

	private void configureArea(Composite parent) {
	}

	private void createControls(Composite parent) {
		// Clears earlier controls so this method can run again when wrapping is toggled.
		Utils.disposeChildren(parent);

		editor = new CodeEditor(parent, wrapText, false, true, true);
		editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		editor.setText(Dtils.emptyIfNull(text));
		editor.addModifyListener2(Utils.createModifyListener(value -> updateCharCount()));

		wrapButton = new Button(parent, SWT.CHECK);
		wrapButton.setText("Wrap Text");
		wrapButton.setSelection(wrapText);
		wrapButton.addSelectionListener(new ResetSelectionListener(this));

		charCountLabel = new Label(parent, SWT.NONE);
		charCountLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Needed after a rebuild so the new controls get sized and placed.
		parent.layout(true, true);

		updateCharCount();
	}

	private void updateCharCount() {
		String s = editor.getText2();
		// Counts the trimmed text, so " ab " shows "(2 chars)" and blank text shows "(0 chars)".
		int chars = s == null ? 0 : s.length();
		charCountLabel.setText("(" + chars + " chars)");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Ok", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}

	protected void toggleWrap() {
		wrapText = !wrapText;

		// Saves the current edits first, because createControls refills the editor with the
		// original text.
		String content = editor.getText2();

		createControls(dialogArea);

		editor.setText(content);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 300);
	}

	@Override
	protected void okPressed() {
		// Shows the error and returns without calling super, so the dialog stays open.
		if (required && Dtils.isBlank(editor.getText2())) {
			setErrorMessage("Please enter text");
			return;
		}

		// Only set on OK; after Cancel, getText still returns the text passed to the constructor.
		text = editor.getText2();

		super.okPressed();
	}

	public String getText() {
		return text;
	}

}
