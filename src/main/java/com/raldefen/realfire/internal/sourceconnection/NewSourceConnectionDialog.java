/*
 * Collects a name, a source folder root and an optional metadata sub-path, and on OK creates a
 * source connection through ProjectService. createDialogArea builds the form and stores the name
 * text, metadata text and folder chooser in fields, which okPressed and validateInput later read.
 * okPressed runs validateInput first. It creates the connection under a progress indicator only
 * when every check passes, and it closes the dialog only if that creation succeeds. The name is
 * also checked against existing connections while the user types.
 */
package com.raldefen.realfire.internal.sourceconnection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.FileChooserOptions;
import com.raldefen.realfire.internal.common.widgets.FilePathChooser;
import com.raldefen.realfire.internal.common.widgets.OpenSaveMode;
import com.raldefen.realfire.internal.common.widgets.PathTarget;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.ProjectService;

import org.eclipse.core.runtime.IProgressMonitor;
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

public class NewSourceConnectionDialog extends BaseDialog2 {

    /**
     * These are assigned only in createDialogArea, so okPressed and validateInput depend on the
     * dialog area having been built.
     */
    private Text nameText;
    private Text metadataPathText;
    private FilePathChooser sourceFolderChooser;

    public NewSourceConnectionDialog(Shell parentShell) {
        super(parentShell, NewSourceConnectionDialog.class.getSimpleName(), true);
    }
    
	/**
	 * Gives BaseDialog2 a 600 by 400 initial size for this dialog.
	 */
	@Override protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}

    @Override
    protected Control createDialogArea(Composite parent) {
        setMessage("Specify details for Realfire Source Connection.");
        setTitle("New Source Connection");
		Composite container = (Composite) super.createDialogArea(parent);
		Composite compRoot = new Composite(container, SWT.NONE);
		// Labels sit in the left column and inputs in the right. Each help label is preceded by an
		// empty Label so that it lands in the right column under its input. Each pair of empty
		// Labels forms a blank spacer row across both columns.
		compRoot.setLayout(new GridLayout(2, false));
		compRoot.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblName = new Label(compRoot, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText("Name");
		
		nameText = new Text(compRoot, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Re-runs the name check on every keystroke, so feedback appears before OK is pressed; a
		// ModifyListener cannot veto the edit itself.
		nameText.addModifyListener(e -> { isNameValid(); });

        new Label(compRoot, SWT.NONE);
        Label lblNameHelp = new Label(compRoot, SWT.NONE | SWT.WRAP);
        lblNameHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        lblNameHelp.setText("Name of the source connection. It must NOT be same as any of existing connections.");

        new Label(compRoot, SWT.NONE);
        new Label(compRoot, SWT.NONE);
        
        Label lblFormat = new Label(compRoot, SWT.NONE);
        lblFormat.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblFormat.setText("Format");
        
        // The format is fixed text rather than an input, so okPressed reads no format value.
        Label lblFormatValue = new Label(compRoot, SWT.NONE);
        lblFormatValue.setText("Metadata API (Package v1) Format");

        new Label(compRoot, SWT.NONE);
        Label lblFormatHelp = new Label(compRoot, SWT.NONE | SWT.WRAP);
        lblFormatHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        lblFormatHelp.setText("Format of the metadata structure. For now we support only Package v1 format.");

        new Label(compRoot, SWT.NONE);
        new Label(compRoot, SWT.NONE);

        Label lblSourceFolderRoot = new Label(compRoot, SWT.NONE);
        lblSourceFolderRoot.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblSourceFolderRoot.setText("Source Folder Root");
        
        // Configured to open a folder rather than save or pick a file; validateInput still checks
        // the chosen path with Dtils.isValidDir.
        sourceFolderChooser = new FilePathChooser(compRoot, 
                        new FileChooserOptions().setDialogMode(OpenSaveMode.open).setSelectionMode(PathTarget.folder));
        sourceFolderChooser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        new Label(compRoot, SWT.NONE);
        Label lblSourceFolderRootHelp = new Label(compRoot, SWT.NONE | SWT.WRAP);
        lblSourceFolderRootHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        lblSourceFolderRootHelp.setText("Select the directory which contains your source files. This would typically be the root folder of your version controlled repository.");

        Label lblMetadataPath = new Label(compRoot, SWT.NONE);
        lblMetadataPath.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblMetadataPath.setText("Metadata Source Path");
        
        // Optional: validateInput never checks it, so an empty string is passed through to
        // createSourceConnection.
        metadataPathText = new Text(compRoot, SWT.BORDER);
        metadataPathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        new Label(compRoot, SWT.NONE);
        Label lblMetadataPathHelp = new Label(compRoot, SWT.NONE | SWT.WRAP);
        lblMetadataPathHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        lblMetadataPathHelp.setText("If Salesforce metadata is stored in some sub folder path, specify this path. Under this path you should see the metadata folders (like classes, objects etc.,)");

        new Label(compRoot, SWT.NONE);
        new Label(compRoot, SWT.NONE);
        
        return container;
    }

    /**
     * Trims the text and accepts a blank name, so an empty field raises no error while the user
     * types. The blank case is caught by validateInput on OK instead.
     */
    private boolean isNameValid() {
        String name = nameText.getText().trim();
        if(Dtils.isBlank(name)) return true;
        
        return ConnectionService.INSTANCE.validateName(null, name, true, this);
    }

    // Overriding this method allows you to set the
	// labels of the buttons
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // create OK and Cancel buttons by default
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        // Passing false keeps OK as the default button, so pressing Enter submits the form.
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // If any check fails, the dialog stays open with focus moved to the offending field.
        if(!validateInput()) return;

        // The values are read here and captured by the lambda, so the progress callback does not
        // touch the widgets.
        String name = nameText.getText();
        String path = sourceFolderChooser.getPath();
        String metadataPath = metadataPathText.getText();
        
        // Create source connection...
        try {
            // UNKNOWN total work gives an indeterminate progress indicator. Any exception from
            // creating the connection goes to Utils.handleError, and the method returns without
            // closing, so the user can correct the input and retry.
            Utils.runWithProgress("Creating Source Connection...", IProgressMonitor.UNKNOWN, ctx -> {
                ProjectService.instance.createSourceConnection(name, path, metadataPath, ctx);
            });
        } catch (Exception e) {
            Utils.handleError(e);
            return;
        }
        
        // Putting it last allows dialog box to appear, while the
		// SuperClass will close it ultimately
        super.okPressed();
    }

    /**
     * The checks run in a fixed order and stop at the first failure: blank name, name rejected by
     * ConnectionService, blank folder path, then a path that is not a directory. For example, a
     * valid name with a path pointing to a file fails only at the last check. Here validateName
     * receives the untrimmed text, and this branch sets no error message itself.
     */
    private boolean validateInput() {
        if (Dtils.isBlank(nameText.getText())) {
            setErrorMessage("Please enter Source Connection name");
            nameText.setFocus();
            return false;
        }
        if(!ConnectionService.INSTANCE.validateName(null, nameText.getText(), true, this)) {
            nameText.setFocus();
            return false;
        }
        
        if (Dtils.isBlank(sourceFolderChooser.getPath())) {
            setErrorMessage("Please enter Source Folder Root Path");
            sourceFolderChooser.setFocus();
            return false;
        }
        
        if (!Dtils.isValidDir(sourceFolderChooser.getPath())) {
            setErrorMessage("Selected Source Folder Root Path is not a valid directory!");
            sourceFolderChooser.setFocus();
            return false;
        }
        return true;
    }
}
