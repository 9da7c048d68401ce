/*
 * Lays out a dialog with a two-column grid that holds a JSON code editor, a root class name field
 * and a second code editor for the Apex output, each preceded by a caption row. The JSON editor's
 * modify listener calls generateApex on every change, and generateApex reads the editor text and
 * clears the dialog's error message. The button bar holds a single Close button.
 */
package com.raldefen.realfire.internal.apex;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Json2ApexDialog extends BaseDialog2 {

	/**
	 * Input editor whose modify listener drives generateApex.
	 */
	private CodeEditor jsonEditor;
	private CodeEditor apexViewer;
	private Text rootClassNameText;
	private ApexGenerator apexGenerator = new ApexGenerator();

	public Json2ApexDialog(Shell shell) {
		super(shell, "Json2ApexDialog", true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Enter the json you want to convert to Apex and it shows the generated Apex code along with its tests.");
		setTitle("Json to Apex Generator");

		// The base class builds the standard dialog area; this code nests its own container inside
		// it and returns the outer composite.
		Composite parentComposite = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(parentComposite, SWT.NONE);
		// Two columns: each caption row puts a right-aligned title on the left and a description
		// on the right, and the empty label after it fills the next left cell so the following
		// editor or text field lands in the right column.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label fieldsLabel = new Label(container, SWT.NONE);
		fieldsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		fieldsLabel.setText("Json");

		Label descriptionLabel = new Label(container, SWT.WRAP);
		descriptionLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		descriptionLabel.setText("Enter Json which needs to be converted to Apex Schema");

		new Label(container, SWT.NONE);

		jsonEditor = new CodeEditor(container, false, false, true);
		// The listener fires on every edit, so generateApex runs once per change to the JSON text.
		jsonEditor.addModifyListener2(Utils.createModifyListener(e -> generateApex()));

		Label rootClassLabel = new Label(container, SWT.NONE);
		rootClassLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		rootClassLabel.setText("Root Class Name");

		Label classNameDescriptionLabel = new Label(container, SWT.NONE);
		classNameDescriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		classNameDescriptionLabel.setText("This is the name of the root Apex class which maps to entered Json");

		new Label(container, SWT.NONE);

		rootClassNameText = new Text(container, SWT.BORDER);
		rootClassNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label apexCodeLabel = new Label(container, SWT.NONE);
		apexCodeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		apexCodeLabel.setText("Apex");

		Label apexDescriptionLabel = new Label(container, SWT.WRAP);
		apexDescriptionLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		apexDescriptionLabel.setText("Generated Apex Class is shown below");

		new Label(container, SWT.NONE);

		apexViewer = new CodeEditor(container, false, true, true);

		return parentComposite;
	}

	private void generateApex() {
		this.jsonEditor.getText2();

		// Passing null clears any error message shown in the title area.
		setErrorMessage(null);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button is labelled Close but carries the OK id, and it is the default button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1000, 700);
	}
}
