/*
 * Shows a modal form for creating or editing a SchemaDescribeProfile. Passing null starts add mode
 * with a blank profile; otherwise the given profile is edited in place. createDialogArea builds
 * the name, source, output and export sections, then loadProfileIntoWidgets copies the profile's
 * fields into the widgets. On OK, the input is validated, the widget values are written back onto
 * the same profile object, and at least one output option is forced on before the dialog closes.
 * The caller then reads the result with getProfile.
 */
package com.raldefen.realfire.internal.schemadescribe;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.schemadescribe.model.SchemaDescribeProfile;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.DialogMode;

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
import org.eclipse.swt.widgets.Text;

public class ProfileEditDialog extends BaseDialog2 {

    private DialogMode mode;
    private SchemaDescribeProfile profile;
    private Text nameText;


    public ProfileEditDialog(Shell shell, SchemaDescribeProfile profile) {
        super(shell, ProfileEditDialog.class.getSimpleName(), true);
        // Mode is decided from the parameter, not the field, because after this line the field is
        // never null; a null argument means a brand-new profile in add mode.
        this.profile = (profile == null ? new SchemaDescribeProfile() : profile);
        this.mode = (profile == null ? DialogMode.add : DialogMode.edit);
    }

    @Override
    protected Point getRfeInitialSize() {
        // Initial dialog size is 800 by 600 pixels.
        return new Point(800, 600);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The title is built before any widgets exist; in edit mode it shows the profile's current
        // name, e.g. "Edit Schema Describe Profile - Accounts".
        setTitle(mode.isAdd() ? "New Schema Describe Profile" : "Edit Schema Describe Profile - " + profile.name);
        Composite c = (Composite) super.createDialogArea(parent);
        Composite panel = new Composite(c, SWT.NONE);
        // Two-column grid: each section's label goes in the left column and its controls in the
        // right, so label and control creation must alternate in this order.
        panel.setLayout(new GridLayout(2, false));
        panel.setLayoutData(new GridData(GridData.FILL_BOTH));

        new HelpLabel(panel, "Name", null);

        nameText = new Text(panel, SWT.BORDER);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // The section label sits right-aligned at the top of its cell, so it lines up with the
        // first row of the taller group beside it.
        sourceLabel = new Label(panel, SWT.NONE);
        sourceLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
        sourceLabel.setText("Source Options");

        sourceGroup = new Composite(panel, SWT.NONE);
        sourceGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // The source group has three columns: the three object-kind checkboxes fill one row, then
        // the Object label and its text box spanning two columns fill the next, and the separator
        // spans all three.
        sourceGroup.setLayout(new GridLayout(3, false));
        dataObjectsButton = new Button(sourceGroup, SWT.CHECK);
        dataObjectsButton.setText("Data Objects");

        metadataObjectsButton = new Button(sourceGroup, SWT.CHECK);
        metadataObjectsButton.setText("Metadata Objects");

        otherObjectsButton = new Button(sourceGroup, SWT.CHECK);
        otherObjectsButton.setText("Other Objects");

        new HelpLabel(sourceGroup, "Object",
                "Enter comma separated list of objects whose details to be shown. You can use wildcard char (*) to match multiple objects.");

        this.objectNamesText = new Text(sourceGroup, SWT.BORDER);
        objectNamesText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        separatorLabel = new Label(sourceGroup, SWT.SEPARATOR | SWT.HORIZONTAL);
        separatorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));

        standardFieldsButton = new Button(sourceGroup, SWT.CHECK);
        standardFieldsButton.setText("Standard Fields");

        customFieldsButton = new Button(sourceGroup, SWT.CHECK);
        customFieldsButton.setText("Custom Fields");

        systemFieldsButton = new Button(sourceGroup, SWT.CHECK);
        systemFieldsButton.setText("System Fields");

        childFieldsButton = new Button(sourceGroup, SWT.CHECK);
        childFieldsButton.setText("Child Fields");

        packagedAppsFieldsButton = new Button(sourceGroup, SWT.CHECK);
        packagedAppsFieldsButton.setText("Packaged Apps Fields");

        // An empty filler cell completes the second row of field checkboxes, since five checkboxes
        // plus the filler make two full rows of three; without it, the Field Names label would
        // move up into that row.
        new Label(sourceGroup, SWT.NONE);

        new HelpLabel(sourceGroup, "Field Names", "Enter comma separated list of field names to describe. You can use wildcard char (*) to match multiple fields.");
        this.fieldNamesText = new Text(sourceGroup, SWT.BORDER);
        // Spanning two columns puts this text box next to its help label and closes the row, so
        // the Field Types pair starts on a fresh row.
        fieldNamesText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

        new HelpLabel(sourceGroup, "Field Types", "Enter comma separated list of field types to describe. You can use wildcard char (*) to match multiple fields.");
        this.fieldTypesText = new Text(sourceGroup, SWT.BORDER);
        fieldTypesText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

        outputLabel = new Label(panel, SWT.NONE);
        outputLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        outputLabel.setText("Output Options");

        // The output group has no layout data, so it takes its natural size in the right column
        // rather than stretching.
        Composite outputGroup = new Composite(panel, SWT.NONE);
        outputGroup.setLayout(new GridLayout(3, false));

        outputObjectsButton = new Button(outputGroup, SWT.CHECK);
        outputObjectsButton.setText("Objects");

        outputFieldsButton = new Button(outputGroup, SWT.CHECK);
        outputFieldsButton.setText("Fields");

        picklistValuesButton = new Button(outputGroup, SWT.CHECK);
        picklistValuesButton.setText("Picklist Values");

        exportLabel = new Label(panel, SWT.NONE);
        exportLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        exportLabel.setText("Export Options");

        Composite exportGroup = new Composite(panel, SWT.NONE);
        exportGroup.setLayout(new GridLayout(2, false));

        singleSheetFieldsButton  = new Button(exportGroup, SWT.CHECK);
        singleSheetFieldsButton.setText("All fields in single sheet");

        singleSheetPicklistButton  = new Button(exportGroup, SWT.CHECK);
        singleSheetPicklistButton.setText("All Picklist Values in single sheet");


        // Widgets are filled only after all of them exist, because loading writes to every one of
        // them.
        loadProfileIntoWidgets();

        return c;
    }

    private Text objectNamesText;
    private Text fieldNamesText;
    private Text fieldTypesText;


    private Label outputLabel;
    private Button outputObjectsButton;
    private Button standardFieldsButton;
    private Button customFieldsButton;
    private Button systemFieldsButton;
    private Button packagedAppsFieldsButton;
    private Button childFieldsButton;
    private Button picklistValuesButton;

    private Label exportLabel;
    private Button singleSheetFieldsButton;
    private Button singleSheetPicklistButton;

    private Button dataObjectsButton;
    private Button metadataObjectsButton;
    private Button otherObjectsButton;

    private Label sourceLabel;
    private Composite sourceGroup;
    private Label separatorLabel;
    private Button outputFieldsButton;

    private void loadProfileIntoWidgets() {
        if (profile == null) {
            return;
        }
        // SWT's Text.setText throws on null, so absent text fields are shown as empty strings.
        nameText.setText(Dtils.emptyIfNull(profile.name));
        dataObjectsButton.setSelection(profile.includeDataObjects);
        metadataObjectsButton.setSelection(profile.includeMetadataObjects);
        otherObjectsButton.setSelection(profile.includeOtherObjects);
        objectNamesText.setText(Dtils.emptyIfNull(profile.includeObjectNames));

        customFieldsButton.setSelection(profile.includeCustomFields);
        standardFieldsButton.setSelection(profile.includeStandardFields);
        systemFieldsButton.setSelection(profile.includeSystemFields);
        packagedAppsFieldsButton.setSelection(profile.includePackagedAppsFields);
        childFieldsButton.setSelection(profile.includeChildFields);
        fieldNamesText.setText(Dtils.emptyIfNull(profile.includeFieldNames));
        fieldTypesText.setText(Dtils.emptyIfNull(profile.includeFieldTypes));

        outputObjectsButton.setSelection(profile.outputObjects);
        picklistValuesButton.setSelection(profile.outputPicklistValues);
        outputFieldsButton.setSelection(profile.outputFields);

        singleSheetFieldsButton.setSelection(profile.exportFieldsInSingleSheet);
        singleSheetPicklistButton.setSelection(profile.exportPicklistValuesInSingleSheet);
    }

    /**
     * Copies every widget's value onto the profile object the dialog holds; in edit mode this is
     * the caller's instance, so the change shows wherever that object is referenced.
     */
    private void applyWidgetsToProfile() {
        if (profile == null) {
            profile = new SchemaDescribeProfile();
        }
        // Text values are stored exactly as typed, with no trimming or splitting of the
        // comma-separated lists.
        profile.name = (nameText.getText());
        profile.includeDataObjects = dataObjectsButton.getSelection();
        profile.includeMetadataObjects = metadataObjectsButton.getSelection();
        profile.includeOtherObjects = otherObjectsButton.getSelection();
        profile.includeObjectNames = objectNamesText.getText();

        profile.includeCustomFields = customFieldsButton.getSelection();
        profile.includeSystemFields = systemFieldsButton.getSelection();
        profile.includeStandardFields = standardFieldsButton.getSelection();
        profile.includePackagedAppsFields = packagedAppsFieldsButton.getSelection();
        profile.includeChildFields = childFieldsButton.getSelection();
        profile.includeFieldNames = fieldNamesText.getText();
        profile.includeFieldTypes = fieldTypesText.getText();

        profile.outputObjects = outputObjectsButton.getSelection();
        profile.outputFields = outputFieldsButton.getSelection();
        profile.outputPicklistValues = picklistValuesButton.getSelection();

        profile.exportFieldsInSingleSheet = singleSheetFieldsButton.getSelection();
        profile.exportPicklistValuesInSingleSheet = singleSheetPicklistButton.getSelection();
    }


    /**
     * The name is checked before the object names, and the first blank field stops the check; the
     * other fields may be left empty.
     */
    private boolean validateInput() {
        if (!Utils.validateTextNotBlank(this, nameText, "Please enter name")) {
            return false;
        }

        if (!Utils.validateTextNotBlank(this, objectNamesText, "Please enter objects to be described")) {
            return false;
        }
        return true;
    }

    @Override
    protected void okPressed() {
        // On failed validation the method returns without calling super.okPressed, so the dialog
        // stays open and the profile is not modified.
        if (!validateInput()) {
            return;
        }
        applyWidgetsToProfile();
        // Runs after applyWidgetsToProfile so it overrides the checkbox state: if Objects, Fields
        // and Picklist Values are all unchecked, the saved profile still has outputObjects set to
        // true.
        if (!profile.outputFields && !profile.outputObjects && !profile.outputPicklistValues) {
            profile.outputObjects = true;
        }
        super.okPressed();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the default button, so pressing Enter goes through the same validation in
        // okPressed.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * After OK this is the edited or new profile; after Cancel it is the untouched argument in
     * edit mode or a blank profile in add mode.
     */
    public SchemaDescribeProfile getProfile() {
        return profile;
    }
}
