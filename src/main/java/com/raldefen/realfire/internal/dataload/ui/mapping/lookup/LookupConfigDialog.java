/*
 * Shows a modal dialog that edits one LookupConfig, the rule that maps a source field onto a
 * target field by looking values up. The user picks one of four radio types (no lookup, a CSV
 * file, a parent or self object read through the Salesforce connection, or a SOQL query) and says
 * how to handle zero or several matches. createDialogArea builds every widget, then loadConfig
 * copies the config into them and updateControlStates enables only the chosen type's inputs. On
 * OK, validate checks the inputs the chosen type needs, and saveConfig writes the widget values
 * back into the same LookupConfig that getLookupConfig returns. The SOQL text lives in a field,
 * not a widget, and only editSoql and loadConfig set it.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.lookup;

import static com.raldefen.common.core.utils.Dtils.isBlank;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.LookupConfig;
import com.raldefen.dataloader.common.model.LookupMatchMode;
import com.raldefen.dataloader.common.model.LookupType;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.common.widgets.FileChooserOptions;
import com.raldefen.realfire.internal.common.widgets.FilePathChooser;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.OpenSaveMode;
import com.raldefen.realfire.internal.common.widgets.PathTarget;
import com.raldefen.realfire.internal.common.widgets.SoqlPickerDialog;
import com.raldefen.realfire.internal.common.widgets.TextMateViewer;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.picker.SobjectFieldComposite;
import com.raldefen.realfire.internal.editor.csv.CsvFileReader;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

/**
 * All widget fields are null until createDialogArea runs, so loadConfig, updateControlStates,
 * validate and saveConfig may only be called after the dialog area has been built.
 */
public class LookupConfigDialog extends BaseDialog2 {
    /**
     * Holds the config passed in, or a new LookupConfig when that is null. loadConfig writes the
     * normalised match modes into it while the dialog opens, so it changes even if the user
     * cancels.
     */
    private LookupConfig lookupConfig;

    private Button noLookupButton;

    private Button fromFileButton;
    private Button fromParentButton;

    private Composite fileArea;
    private FilePathChooser fileField;
    private Combo fileLookupFieldCombo;

    private SobjectFieldComposite parentLookupFieldCombo;

    private Group optionsGroup;

    private Composite parentArea;
    private Button moreMatchErrorButton;
    private Button moreMatchFirstButton;
    private Button noneMatchNullButton;
    private Button noneMatchErrorButton;
    private Group lookupTypeGroup;
    private SalesforceConnection connection;
    /**
     * SOQL chosen in the picker dialog, kept here because no text widget holds it; loadSoqlFields,
     * validate and saveConfig all read it.
     */
    private String soqlText;
    private Button soqlLookupButton;
    private Composite soqlArea;
    private Button soqlEditorField;
    private Combo soqlLookupFieldCombo;
    private Combo soqlValueFieldCombo;
    private String targetField;
    /**
     * Objects offered in the parent object combo; the first one's name is the combo's initial
     * value.
     */
    private List<SobjectSummary> sobjects;
    private OptionCombo parentObjectCombo;
    private String sourceField;
    private TextMateViewer soqlSuffixEditor;
    private SobjectSummary selectedSummary;

    /**
     * Only stores its arguments; no widgets exist yet.
     */
    public LookupConfigDialog(Shell parentShell, String sourceField, String targetField, LookupConfig lookupConfig,
        SalesforceConnection connection, SobjectSummary selectedSummary, List<SobjectSummary> sobjects) {
        super(parentShell, "MappingLookupConfigDialog", true);
        this.sourceField = sourceField;
        this.targetField = targetField;
        this.connection = connection;
        this.selectedSummary = selectedSummary;
        // sobjects is passed through Utils.nonNullList before storing, and the later code calls
        // isEmpty, get and forEach on it.
        this.sobjects = Utils.nonNullList(sobjects);
        this.lookupConfig = Dtils.firstNotNull(lookupConfig, new LookupConfig());
        setHelpAvailable(true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/find_wizban.png"));
        setTitle("Lookup Mapping - " + sourceField + " -> " + targetField);

        // Child widgets go into the composite the base dialog returns, so the title area set above
        // stays above them.
        Composite dialogArea = (Composite) super.createDialogArea(parent);

        Composite area = new Composite(dialogArea, SWT.NONE);
        area.setLayout(new GridLayout(1, false));
        area.setLayoutData(new GridData(GridData.FILL_BOTH));

        lookupTypeGroup = new Group(area, SWT.NONE);
        lookupTypeGroup.setText("Lookup Type");
        lookupTypeGroup.setLayoutData(new GridData(4, 4, true, false, 1, 1));
        lookupTypeGroup.setLayout(new GridLayout(2, false));

        noLookupButton = new Button(lookupTypeGroup, SWT.RADIO);
        noLookupButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        // Each lookup-type radio reruns updateControlStates, which keeps only the selected type's
        // inputs enabled.
        noLookupButton
            .addSelectionListener(Utils.createSelectionAdapter(e -> updateControlStates()));
        noLookupButton.setSelection(true);
        noLookupButton.setText("No Lookup");
        noLookupButton
            .addSelectionListener(Utils.createSelectionAdapter(e -> updateControlStates()));

        fromFileButton = new Button(lookupTypeGroup, SWT.RADIO);
        fromFileButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
        fromFileButton.setText("Lookup from File");

        fileArea = new Composite(lookupTypeGroup, SWT.NONE);
        fileArea.setLayoutData(new GridData(4, SWT.CENTER, true, false, 2, 1));
        fileArea.setLayout(new GridLayout(4, false));

        Label l1 = new Label(fileArea, SWT.NONE);
        l1.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        l1.setText("File");

        // The chooser only opens files and is limited to the .csv extension, because the lookup
        // field choices are read from the file's header row.
        fileField = new FilePathChooser(fileArea,
            new FileChooserOptions().setSelectionMode(PathTarget.file).setExtension(".csv")
                .setDialogMode(OpenSaveMode.open));
        // Each path change reloads the header names into fileLookupFieldCombo.
        fileField.onChange(e -> loadFileFields());
        fileField.setLayoutData(new GridData(4, SWT.CENTER, true, false, 1, 1));

        Label l2 = new Label(fileArea, SWT.NONE);
        l2.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        l2.setText("Lookup Field");

        fileLookupFieldCombo = new Combo(fileArea, SWT.READ_ONLY);

        fromParentButton = new Button(lookupTypeGroup, SWT.RADIO);
        fromParentButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        // The label follows isSelfLookup: a target field of "ID" gives "Lookup from Self", and any
        // other name gives "Lookup from Parent".
        fromParentButton.setText("Lookup from " + lookupSourceLabel());
        fromParentButton
            .addSelectionListener(Utils.createSelectionAdapter((e) -> updateControlStates()));

        parentArea = new Composite(lookupTypeGroup, SWT.NONE);
        parentArea.setLayoutData(new GridData(4, SWT.CENTER, true, false, 2, 1));
        parentArea.setLayout(new GridLayout(5, false));
        Label parentObjectLabel = new Label(parentArea, SWT.NONE);
        parentObjectLabel.setText(lookupSourceLabel());
        // OptionCombo gets a name-to-label map; with no objects its initial value is the empty
        // string, which loadParentFields treats as blank and skips.
        parentObjectCombo = new OptionCombo(parentArea, getObjectLabels(),
            sobjects.isEmpty() ? "" : sobjects.get(0).getName());
        // Picking another object reloads that object's fields from the connection.
        parentObjectCombo.addChangeListener((e) -> loadParentFields());
        // Empty label that takes up one cell of the five-column grid.
        new Label(parentArea, SWT.NONE);
        Label parentFieldLabel = new Label(parentArea, SWT.NONE);
        parentFieldLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        parentFieldLabel.setText("Lookup Field");
        // Created with no object details; loadParentFields supplies them through setDetails once
        // an object is chosen.
        parentLookupFieldCombo = new SobjectFieldComposite(parentArea, null, null, null, null);

        // The help label spans all five columns, so the suffix editor below starts on a new row.
        new HelpLabel(parentArea, "Soql Suffix (anything after where clause)", "Any additional soql that should be suffixed to Lookup soqls as they are executed. "
            + "This suffix can contain where clause predicates, order by and limits clauses.\n\nFor ex., Category__c = 'Business' order by Priority__c", true)
                .setLayoutData(new GridData(4, SWT.CENTER, true, false, 5, 1));
        // The suffix editor gets the sfsql language only in loadConfig's from_parent branch;
        // heightHint keeps it at 50 units tall.
        soqlSuffixEditor = new TextMateViewer(parentArea, false, true);
        GridData gridData = new GridData(4, SWT.CENTER, true, false, 5, 1);
        gridData.heightHint = 50;
        soqlSuffixEditor.setControlLayoutData(gridData);

        soqlLookupButton = new Button(lookupTypeGroup, SWT.RADIO);
        soqlLookupButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        soqlLookupButton.setText("Lookup from Soql");
        soqlLookupButton
            .addSelectionListener(Utils.createSelectionAdapter((e) -> updateControlStates()));

        soqlArea = new Composite(lookupTypeGroup, SWT.NONE);
        soqlArea.setLayoutData(new GridData(4, SWT.CENTER, true, false, 2, 1));
        soqlArea.setLayout(new GridLayout(5, false));
        soqlEditorField = new Button(soqlArea, SWT.PUSH);
        soqlEditorField.setText("Edit Soql...");
        // The SOQL is edited only in a separate picker dialog; this area shows just the button and
        // the two field combos filled from the chosen query.
        soqlEditorField.addSelectionListener(Utils.createSelectionAdapter((e) -> editSoql()));
        Label soqlLookupLabel = new Label(soqlArea, SWT.NONE);
        soqlLookupLabel.setText("Lookup Field");
        soqlLookupFieldCombo = new Combo(soqlArea, SWT.READ_ONLY);
        Label soqlValueLabel = new Label(soqlArea, SWT.NONE);
        soqlValueLabel.setText("Value Field");
        soqlValueFieldCombo = new Combo(soqlArea, SWT.READ_ONLY);
        
        // Match-handling options for every lookup type except "No Lookup". "Treat as Error" is
        // selected by default in both rows until loadConfig applies the saved modes.
        optionsGroup = new Group(area, SWT.NONE);
        optionsGroup.setText("Options");
        GridLayout groupLayout = new GridLayout(2, false);
        groupLayout.marginWidth = 0;
        groupLayout.marginHeight = 0;
        optionsGroup.setLayout(groupLayout);
        optionsGroup.setLayoutData(new GridData(4, SWT.CENTER, true, false, 1, 1));

        Label label7 = new Label(optionsGroup, SWT.NONE);
        label7.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        label7.setText("None Matched");

        // Each radio pair sits in its own composite because SWT radios that share a parent exclude
        // each other; this keeps the none-matched choice separate from the more-matched choice.
        Composite noneMatchedArea = new Composite(optionsGroup, SWT.NONE);
        noneMatchedArea.setLayoutData(new GridData(4, 4, false, false, 1, 1));
        noneMatchedArea.setLayout(new GridLayout(2, false));

        noneMatchNullButton = new Button(noneMatchedArea, SWT.RADIO);
        noneMatchNullButton.setText("Populate Null");

        noneMatchErrorButton = new Button(noneMatchedArea, SWT.RADIO);
        noneMatchErrorButton.setText("Treat as Error");
        noneMatchErrorButton.setSelection(true);
        Label label8 = new Label(optionsGroup, SWT.NONE);
        label8.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        label8.setText("More than one Matched");

        Composite moreMatchedArea = new Composite(optionsGroup, SWT.NONE);
        moreMatchedArea.setLayoutData(new GridData(4, 4, false, false, 1, 1));
        moreMatchedArea.setLayout(new GridLayout(2, false));

        moreMatchFirstButton = new Button(moreMatchedArea, SWT.RADIO);
        moreMatchFirstButton.setText("Pick First one");

        moreMatchErrorButton = new Button(moreMatchedArea, SWT.RADIO);
        moreMatchErrorButton.setText("Treat as Error");
        moreMatchErrorButton.setSelection(true);

        // Must run after every widget exists, since loadConfig writes into all of them.
        // updateControlStates then sets enablement from the loaded type, and for from_parent it
        // reloads the parent fields once more.
        loadConfig();
        updateControlStates();

        return dialogArea;
    }

    /**
     * Opens the SOQL picker on the current text, or an empty one. Only a zero return code, which
     * is the JFace OK code, replaces soqlText and refreshes the field combos. Cancelling leaves
     * both unchanged.
     */
    private void editSoql() {
        SoqlPickerDialog dialog = new SoqlPickerDialog(getShell(), connection, false, Dtils.emptyIfNull(soqlText));
        if (Utils.isZero(dialog.open())) {
            soqlText = dialog.getSoql();
            loadSoqlFields();
        }
    }

    private String lookupSourceLabel() {
        return isSelfLookup() ? "Self" : "Parent";
    }

    private boolean isSelfLookup() {
        // Case-insensitive, so "Id", "ID" and "id" all count as a self lookup.
        return "id".equalsIgnoreCase(targetField);
    }

    /**
     * Called when the object combo changes, from updateControlStates when the parent type is
     * selected, and from loadConfig. Each call fetches the object's details from the connection
     * again.
     */
    private void loadParentFields() {
        String object = parentObjectCombo.getText();
        // A blank object name leaves the field composite showing whatever it held before.
        if (isBlank(object))
            return;

        parentLookupFieldCombo.setDetails(connection.getObjectDetails(object));
        // Relayout because setDetails can change the composite's preferred size.
        parentArea.layout(true);
    }

    /**
     * Maps each object's API name to its UI label. If two objects share a name, the later one's
     * label wins. HashMap keeps no order.
     */
    private Map<String, String> getObjectLabels() {
        Map<String, String> objects = new HashMap<>();
        this.sobjects.forEach(s -> objects.put(s.getName(), s.getUILabel()));
        return objects;
    }

    /**
     * Disables every type-specific input first and then enables only what the selected radio
     * needs. For example, with "Lookup from Parent" selected, the four match radios, the object
     * combo, the field composite and the suffix editor become enabled, and the parent fields are
     * reloaded. Disabled controls keep their values, but saveConfig reads only the selected type's
     * widgets.
     */
    private void updateControlStates() {
        Utils.disableControls(fileField, fileLookupFieldCombo, parentLookupFieldCombo, soqlEditorField,
            soqlLookupFieldCombo, soqlValueFieldCombo, noneMatchNullButton, noneMatchErrorButton,
            moreMatchFirstButton, moreMatchErrorButton, parentObjectCombo);

        soqlSuffixEditor.setControlEnabled(false);
        // "No Lookup" also leaves the match-mode radios disabled, since no match can happen.
        if (noLookupButton.getSelection())
            return;

        Utils.enableControls(noneMatchNullButton, noneMatchErrorButton, moreMatchFirstButton,
            moreMatchErrorButton);
        if (fromFileButton.getSelection()) {
            Utils.enableControls(fileField, fileLookupFieldCombo);
        } else if (fromParentButton.getSelection()) {
            Utils.enableControls(parentLookupFieldCombo, parentObjectCombo);
            soqlSuffixEditor.setControlEnabled(true);
            loadParentFields();
        } else if (soqlLookupButton.getSelection()) {
            Utils.enableControls(soqlEditorField, soqlLookupFieldCombo, soqlValueFieldCombo);
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * Initial dialog size: 700 wide by 500 high.
     */
    @Override
    protected Point getRfeInitialSize() {
        return new Point(700, 500);
    }

    /**
     * Reads the header names of the chosen CSV and makes them the combo's items. Replacing the
     * items drops any earlier selection, which is why loadConfig sets the saved field only after
     * calling this.
     */
    private void loadFileFields() {
        List<String> fields = CsvFileReader.readHeaders(fileField.getPath());
        fileLookupFieldCombo.setItems(fields.toArray(new String[fields.size()]));
        fileArea.layout();
    }

    private void loadSoqlFields() {

        // With no SOQL, both combos are emptied, so a stale lookup or value field cannot outlive
        // the query.
        if (isBlank(soqlText)) {
            soqlLookupFieldCombo.setItems(new String[0]);
            soqlLookupFieldCombo.setText("");

            soqlValueFieldCombo.setItems(new String[0]);
            soqlValueFieldCombo.setText("");
        } else {
            // The choices are the response names of the selected fields in the parsed query, not
            // the raw select-list text.
            String[] fields =
                SfSqlUtils.parse(soqlText).getSelectedFields().stream().map(f -> f.getSoqlResponseName())
                    .toArray(String[]::new);

            // The current choice is saved before setItems and restored after it, so re-editing the
            // query keeps the user's lookup field.
            String text = soqlLookupFieldCombo.getText();
            soqlLookupFieldCombo.setItems(fields);
            soqlLookupFieldCombo.setText(text);

            text = soqlValueFieldCombo.getText();
            // With no value field chosen yet, it defaults to the query's Id column if there is
            // one. Otherwise findIdField gives null and the combo is set to an empty string.
            if (isBlank(text))
                text = findIdField(fields);
            soqlValueFieldCombo.setItems(fields);
            soqlValueFieldCombo.setText(Dtils.emptyIfNull(text));
        }

        soqlArea.layout();
    }

    /**
     * Returns the first field equal to "Id" ignoring case, or null when none matches; for example,
     * fields {"Name", "ID"} give "ID".
     */
    private String findIdField(String[] fields) {
        return Arrays.asList(fields).stream().filter(f -> f.equalsIgnoreCase("Id")).findFirst()
            .orElse(null);
    }

    @Override
    protected void okPressed() {
        // On failure validate has already set the error message and focus, so returning here keeps
        // the dialog open with nothing saved.
        if (!validate())
            return;

        saveConfig();

        // The base call closes the dialog only after the config holds the new values.
        super.okPressed();
    }

    private void saveConfig() {
        // Clears the fields that belong to one lookup type each, so values kept from a type the
        // user has moved away from are not saved with the new type.
        lookupConfig.setFile(null);
        lookupConfig.setFile_lookup_field(null);
        lookupConfig.setParent_lookup_field(null);
        lookupConfig.setSoql(null);
        lookupConfig.setSoql_lookup_field(null);
        lookupConfig.setSoql_value_field(null);

        // Match modes are written for every type, including none, from whichever radio of each
        // pair is selected.
        lookupConfig.setNone_match_mode(
            noneMatchErrorButton.getSelection() ? LookupMatchMode.throw_error : LookupMatchMode.set_null);
        
        lookupConfig.setMore_match_mode(
            moreMatchErrorButton.getSelection() ? LookupMatchMode.throw_error : LookupMatchMode.pick_first);

        if (noLookupButton.getSelection()) {
            lookupConfig.setType(LookupType.none);
        } else if (fromFileButton.getSelection()) {
            lookupConfig.setType(LookupType.from_file);
            lookupConfig.setFile(fileField.getPath());
            lookupConfig.setFile_lookup_field(fileLookupFieldCombo.getText());
        } else if (fromParentButton.getSelection()) {
            lookupConfig.setType(LookupType.from_parent);
            lookupConfig.setParent_object(parentObjectCombo.getText());
            // getSelected is non-null here because validate rejects the parent type without a
            // selected field before okPressed reaches this.
            lookupConfig.setParent_lookup_field(parentLookupFieldCombo.getSelected().getName());
            // A blank suffix is stored as null rather than an empty string.
            lookupConfig.setParent_lookup_soql_suffix(Dtils.nullIfEmpty(soqlSuffixEditor.getContent()));
        } else if (soqlLookupButton.getSelection()) {
            lookupConfig.setType(LookupType.from_soql);
            lookupConfig.setSoql(soqlText);
            lookupConfig.setSoql_lookup_field(soqlLookupFieldCombo.getText());
            lookupConfig.setSoql_value_field(soqlValueFieldCombo.getText());
        }
    }

    /**
     * Copies the config into the widgets, then writes the match modes back from the radios. If a
     * mode matches neither choice, for example null, both radios of that row are cleared and the
     * config gets the fallback: set_null for none-matched and pick_first for more-matched.
     */
    private void loadConfig() {
        noneMatchErrorButton.setSelection(lookupConfig.getNone_match_mode() == LookupMatchMode.throw_error);
        noneMatchNullButton.setSelection(lookupConfig.getNone_match_mode() == LookupMatchMode.set_null);
        
        moreMatchErrorButton.setSelection(lookupConfig.getMore_match_mode() == LookupMatchMode.throw_error);
        moreMatchFirstButton.setSelection(lookupConfig.getMore_match_mode() == LookupMatchMode.pick_first);

        lookupConfig.setNone_match_mode(noneMatchErrorButton.getSelection() ? LookupMatchMode.throw_error
            : LookupMatchMode.set_null);

        lookupConfig.setMore_match_mode(moreMatchErrorButton.getSelection() ? LookupMatchMode.throw_error
            : LookupMatchMode.pick_first);

        // A null type matches no branch, so the "No Lookup" default selected in createDialogArea
        // stays.
        if (lookupConfig.getType() == LookupType.none) {
            noLookupButton.setSelection(true);
            fromFileButton.setSelection(false);
            fromParentButton.setSelection(false);
        } else if (lookupConfig.getType() == LookupType.from_file) {
            noLookupButton.setSelection(false);
            fromFileButton.setSelection(true);
            fromParentButton.setSelection(false);
            fileField.setValue(lookupConfig.getFile());
            // The headers must be loaded before the saved field is set, because that field has to
            // be among the combo's items.
            loadFileFields();
            fileLookupFieldCombo.setText(lookupConfig.getFile_lookup_field());
        } else if (lookupConfig.getType() == LookupType.from_parent) {
            noLookupButton.setSelection(false);
            fromFileButton.setSelection(false);
            fromParentButton.setSelection(true);
            soqlSuffixEditor.setTextForLanguage(EditorLanguage.sfsql, Dtils.emptyIfNull(lookupConfig.getParent_lookup_soql_suffix()));
            // The field is restored only when an object is stored. It is looked up again from the
            // connection's details for that object, so the composite is given the same field it
            // was filled with.
            if(Dtils.isNotBlank(lookupConfig.getParent_object())) {
                parentObjectCombo.setText(lookupConfig.getParent_object());
                loadParentFields();
                if (Dtils.isNotBlank(lookupConfig.getParent_lookup_field())) {
                    parentLookupFieldCombo.setSelected(connection.getObjectDetails(lookupConfig.getParent_object())
                        .getField(lookupConfig.getParent_lookup_field()));
                }
            }
            
        } else if (lookupConfig.getType() == LookupType.from_soql) {
            noLookupButton.setSelection(false);
            fromFileButton.setSelection(false);
            fromParentButton.setSelection(false);
            soqlLookupButton.setSelection(true);
            // soqlText must be set before loadSoqlFields so that the combos get the query's fields
            // before the saved lookup and value fields are applied.
            soqlText = lookupConfig.getSoql();
            loadSoqlFields();
            soqlLookupFieldCombo.setText(lookupConfig.getSoql_lookup_field());
            soqlValueFieldCombo.setText(lookupConfig.getSoql_value_field());
        }
    }

    /**
     * Checks the selected type's required inputs in order. The first missing one gets an error
     * message and focus, and false is returned. "No Lookup", or no radio selected at all, always
     * passes.
     */
    public boolean validate() {

        if (noLookupButton.getSelection()) {
            return true;
        } else if (fromFileButton.getSelection()) {
            if (isBlank(fileField.getPath())) {
                setErrorMessage("Please select file to lookup Id");
                fileField.setFocus();
                return false;
            }

            if (isBlank(fileLookupFieldCombo.getText())) {
                setErrorMessage("Please select Field to look up against selected file");
                fileLookupFieldCombo.setFocus();
                return false;
            }

            return true;
        } else if (fromParentButton.getSelection()) {
            // For the parent type, both an object selection and a field selection are required;
            // the suffix is optional.
            if (parentObjectCombo.getSelection() == null) {
                setErrorMessage("Please select Parent Lookup Object");
                parentObjectCombo.setFocus();
                return false;
            }

            if (parentLookupFieldCombo.getSelected() == null) {
                setErrorMessage("Please select Parent Lookup Field");
                parentLookupFieldCombo.setFocus();
                return false;
            }
            return true;
        } else if (soqlLookupButton.getSelection()) {
            // For the SOQL type, the query must be present and both combos filled; the query check
            // comes first because the combos' items come from it.
            if (isBlank(soqlText)) {
                setErrorMessage("Please enter soql to returns the records to be used as Lookup dataset");
                soqlEditorField.setFocus();
                return false;
            }

            if (isBlank(soqlLookupFieldCombo.getText())) {
                setErrorMessage("Please specify the Soql Lookup Field");
                soqlLookupFieldCombo.setFocus();
                return false;
            }

            if (isBlank(soqlValueFieldCombo.getText())) {
                setErrorMessage("Please specify the Soql Value Field");
                soqlValueFieldCombo.setFocus();
                return false;
            }

            return true;
        }

        return true;
    }

    /**
     * Returns the instance the dialog edits. After OK it holds the saved choices; after Cancel it
     * carries only the match modes normalised by loadConfig.
     */
    public LookupConfig getLookupConfig() {
        return lookupConfig;
    }

}
