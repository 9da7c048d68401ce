/*
 * Lets the user build a SOQL query by picking an object, fields, filters, sorts and limit/offset.
 * It shows the generated text in an editable viewer and can validate, execute or return it. Every
 * panel gets buildSoql as its change callback, so each edit rebuilds the whole query and
 * overwrites sqlEditor, hand edits included. Choosing an object runs onObjectSelected, which loads
 * its details and pushes them to the panels through updatePanels. OK copies the editor text into
 * generatedSoql for getSoql. ExecuteSoqlListener and WrapToggleListener read the package-private
 * fields directly.
 */
package com.raldefen.realfire.internal.soqlbuilder;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.BackgroundComposite;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.TextMateViewer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Group;
import com.raldefen.realfire.internal.connection.ConnectionMode;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.picker.SobjectComboComposite;
import com.raldefen.realfire.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SoqlBuilderDialog extends BaseDialog2 {

    /**
     * WrapToggleListener writes this directly before calling refreshEditor.
     */
    boolean wrapText;

    /**
     * This is replaced rather than reconfigured whenever wrap changes; refreshEditor carries its
     * text over to the new instance.
     */
    TextMateViewer sqlEditor;

    private ConnectionPanel connectionPanel;

    SalesforceConnection connection;

    private SobjectDetails sobjectDetails;

    /**
     * Set only by a successful okPressed; it stays null after Close.
     */
    private String generatedSoql;

    private Group whereGroup;
    private Group fieldsGroup;
    private Group generatedSoqlGroup;
    private Group limitOffsetGroup;

    private LimitOffsetPanel limitOffsetPanel;
    private WherePanel wherePanel;
    private OrderByPanel orderByPanel;

    private String objectName;
    private SashForm upperSplit;
    private SashForm outerSplit;
    private Consumer<String> errorHandler;
    /**
     * One id per dialog, passed to every execution started from the Execute button.
     */
    String executionId = Utils.newUuid();
    private boolean dirty = false;
    /**
     * Read when the button bar is built, so setExecuteEnabled has to be called before the dialog
     * is opened.
     */
    private boolean executeEnabled = true;

    /**
     * The SObject combo that contains all the objects visible for selection
     */
    private SobjectComboComposite objectPicker;

    private SobjectSummary selectedObject;

    Button wrapButton;
    private FieldSelector fieldPanel;
    private FieldSelector fieldSelector;
    private ConnectionMode connectionMode;

    public SoqlBuilderDialog(Shell shell, SalesforceConnection connection, String objectName, boolean allowEmptyObject) {
        // Without an explicit mode, the builder uses export mode.
        this(shell, connection, objectName, allowEmptyObject, ConnectionMode.export);
    }

    public SoqlBuilderDialog(Shell shell, SalesforceConnection connection, String objectName, boolean allowEmptyObject, ConnectionMode mode) {
        super(shell, "SoqlBuilderDialog", true);
        this.objectName = objectName;
        this.connectionMode = mode;

        int dialogStyle = 0;

        // Modeless when allowEmptyObject is set, application modal otherwise
        if (allowEmptyObject) {
            dialogStyle = SWT.MAX | SWT.CLOSE | SWT.RESIZE;
        } else {
            dialogStyle = SWT.APPLICATION_MODAL | SWT.MAX | SWT.CLOSE | SWT.RESIZE;
        }

        setShellStyle(dialogStyle);
        this.connection = connection;
        errorHandler = s -> setErrorMessage(s);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("SOQL Builder");

        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));

        // splitHost is created inside the ConnectionPanel rather than the container, and it is
        // what this method returns.
        connectionPanel = new ConnectionPanel(container, connection);

        Composite splitHost = new Composite(connectionPanel, SWT.NONE);
        splitHost.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        splitHost.setLayout(Utils.createGridLayout(1, 0, 0));

        // outerSplit stacks the editing area above the generated SOQL group. upperSplit places
        // object and fields beside where, sorts and limit/offset.
        outerSplit = new ResizableSplitPane(splitHost, SWT.VERTICAL | SWT.SMOOTH);
        outerSplit.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        upperSplit = new ResizableSplitPane(outerSplit, SWT.SMOOTH);

        Composite objectFields = new BackgroundComposite(upperSplit, SWT.NONE);
        objectFields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
        objectFields.setLayout(new GridLayout(1, false));

        Group objectGroup = new Group(objectFields, SWT.NONE);
        objectGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        objectGroup.setText("Object");
        objectGroup.setLayout(Utils.createGridLayout(1, 0 ,0));
        // If the picker calls onObjectSelected before the panels below exist, the guard in
        // updatePanels absorbs that call.
        objectPicker = new SobjectComboComposite(objectGroup, connectionMode, connection.getSobjectsList(false).getSobjects(), objectName,
                this::onObjectSelected);
        objectPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        new Label(objectGroup, SWT.NONE);

        /**
         * Fields
         */
        fieldsGroup = new Group(objectFields, SWT.NONE);
        fieldsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        fieldsGroup.setText("Fields");
        fieldsGroup.setLayout(Utils.createGridLayout(1, 0, 0));

        // multiple keeps its default, so many fields can be ticked. Relationships are included so
        // that child fields can become subqueries in buildSelectClause.
        FieldPickerOptions fieldPickerOptions = new FieldPickerOptions()
                .setOnChange(this::buildSoql)
                .setIncludeRelationships(true);
        fieldSelector = new FieldSelector(fieldsGroup, connection, fieldPickerOptions);
        fieldSelector.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        Composite whereSorts = new Composite(upperSplit, SWT.NONE);
        whereSorts.setLayout(new GridLayout(1, false));
        whereSorts.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));

        /**
         * Where
         */
        whereGroup = new Group(whereSorts, SWT.NONE);
        whereGroup.setText("Where");
        whereGroup.setLayout(Utils.createGridLayout(1, 0, 0));
        GridData whereGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        whereGroup.setLayoutData(whereGridData);

        // sobjectDetails is still null here unless the picker has already chosen an object. The
        // panel stays hidden until updatePanels gives it details.
        wherePanel = new WherePanel(whereGroup, connection, sobjectDetails, this::buildSoql);
        wherePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        wherePanel.setVisible(false);

        /**
         * Order By
         */
        Group orderBy = new Group(whereSorts, SWT.NONE);
        orderBy.setText("Sorts");
        orderBy.setLayout(Utils.createGridLayout(1, 0, 0));
        GridData orderGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        orderGridData.heightHint = 100;
        orderBy.setLayoutData(orderGridData);

        orderByPanel = new OrderByPanel(orderBy, connection, sobjectDetails, this::buildSoql);
        orderByPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        /**
         * Limit/Offset Area
         */

        limitOffsetGroup = new Group(whereSorts, SWT.NONE);
        limitOffsetGroup.setText("Limit/Offset");
        limitOffsetGroup.setLayout(Utils.defaultGridLayout());
        GridData limitGroupData = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1);
        limitGroupData.heightHint = 26;
        limitOffsetGroup.setLayoutData(limitGroupData);
        limitOffsetPanel = new LimitOffsetPanel(limitOffsetGroup, () -> buildSoql());
        // Weights are relative: 492 to 486 is close to an even split.
        upperSplit.setWeights(new int[] {492, 486});
        limitOffsetPanel.setVisible(false);

        /***
         *  Generated Soql Area
         */

        generatedSoqlGroup = new Group(outerSplit, SWT.NONE);
        generatedSoqlGroup.setText("Generated Soql");
        generatedSoqlGroup.setLayout(Utils.createGridLayout(6, 0, 0));

        // This has to run before updatePanels so that sqlEditor exists when any panel callback
        // reaches buildSoql.
        refreshEditor();

        // 423 to 157 gives the editing area about 73 percent of the height.
        outerSplit.setWeights(new int[] {423, 157});

        // Pushes the details of an object chosen during construction to the panels; otherwise it
        // returns at its guard.
        updatePanels();

        return splitHost;
    }

    /**
     * Wrap is given to the TextMateViewer constructor, so changing it rebuilds the viewer. The
     * current text is saved first, and every child of the group, including the old wrap button, is
     * disposed. A new viewer and button are then made with wrapText and the saved text.
     */
    final void refreshEditor() {

        String fieldsText = "";
        if (sqlEditor != null) {
            fieldsText = sqlEditor.getContent();
        }

        Utils.disposeChildren(generatedSoqlGroup);

        sqlEditor = new TextMateViewer(generatedSoqlGroup, false, wrapText, EditorLanguage.sfsql);
        // The viewer spans all six columns of the group's layout, and the wrap button below takes
        // five of them.
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1);
        gridData.heightHint = 80;
        sqlEditor.setControlLayoutData(gridData);
        sqlEditor.setText(fieldsText);

        wrapButton = new Button(generatedSoqlGroup, SWT.CHECK);
        wrapButton.addSelectionListener(new WrapToggleListener(this));
        wrapButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 5, 1));
        wrapButton.setText("wrap");
        wrapButton.setSelection(wrapText);

        generatedSoqlGroup.layout();

    }

    /**
     * Invoked when an object is selected
     */
    protected void onObjectSelected(SobjectSummary selectedObject) {
        this.selectedObject = selectedObject;

        // Clears an error left by an earlier OK attempt.
        setErrorMessage(null);

        // Nothing is loaded and nothing is chosen, so there is nothing to clear.
        if (selectedObject == null && this.sobjectDetails == null) {
            return;
        }

        // Clearing a loaded object drops its details, and buildSoql then writes an empty query;
        // updatePanels below returns at its guard. A chosen object's details are fetched by name
        // from the connection.
        if (selectedObject == null) {
            sobjectDetails = null;
            buildSoql();
        } else {
            sobjectDetails = connection.getObjectDetails(selectedObject.getName());
        }

        updatePanels();
    }

    private void updatePanels() {

        // Returns when there are no details, or before createDialogArea has built a field
        // selector, so early picker callbacks never reach panels that are still null.
        if ((sobjectDetails == null) || (fieldPanel == null && fieldSelector == null)) {
            return;
        }

        if (fieldPanel != null) {
            fieldPanel.setSobjectDetails(sobjectDetails);
            fieldPanel.setVisible(true);
        }

        if (fieldSelector != null) {
            fieldSelector.setSobjectDetails(sobjectDetails);
        }

        wherePanel.setSobjectDetails(sobjectDetails);
        wherePanel.setVisible(true);
        wherePanel.layout();

        // When the object name has changed, this drops the old sort rows. Either way it appends a
        // new row.
        orderByPanel.setSobjectDetails(sobjectDetails);
        orderByPanel.layout();

        limitOffsetPanel.setVisible(true);

        connectionPanel.layout();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Copy to Editor", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
        createButton(parent, 999, "Validate Soql", false)
                .addSelectionListener(Utils.createSelectionAdapter((event) -> validateSoql()));
        if (executeEnabled) {
            createButton(parent, 999, "Execute Soql", false)
                    .addSelectionListener(new ExecuteSoqlListener(this));
        }
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(1100, 800);
    }

    private void validateSoql() {
        try {
            // replaceAll treats ";" as a regex, which matches a literal semicolon, so every
            // semicolon is removed.
            String soql = sqlEditor.getContent().replaceAll(";", "");
            // Field expansion and explainQuery run under a progress monitor, and success is
            // reported through Utils.runAsync. Any exception that reaches this method is shown
            // with its message trimmed.
            Utils.runWithProgress("Validating Soql...", IProgressMonitor.UNKNOWN, (monitor) -> {
                String expandedSoql = ScriptExecutor.instance.expandSoqlFields(connection, soql, monitor);
                connection.explainQuery(expandedSoql);
                Utils.runAsync(() -> setInfoMessage("Soql validated successfully"));
            });
        } catch (Exception ex) {
            Utils.showError("Soql Error", StringUtils.trim(ex.getMessage()));
        }
    }

    /**
     * Rebuilds the whole query from the panels and overwrites the editor. For Account with fields
     * Name and Id, where Name != null and limit 10, the text is "select\n    Id,\n    Name\nfrom
     * Account\nwhere Name != null\nlimit 10". With no object, the editor is emptied.
     */
    private void buildSoql() {

        StringBuilder soql = new StringBuilder();

        if (sobjectDetails != null) {

            // buildSelectClause supplies the spaces and line breaks around the field list, so
            // select and from need none of their own.
            soql.append("select")
                    .append(buildSelectClause())
                    .append("from ")
                    .append(sobjectDetails.getName());

            String where = wherePanel.getWhereClause();
            if (Dtils.isNotBlank(where)) {
                soql.append("\nwhere ").append(where);
            }

            String orderBy = orderByPanel.getOrderBy();
            if (Dtils.isNotBlank(orderBy)) {
                soql.append("\n").append(orderBy);
            }

            if (Dtils.isNotBlank(limitOffsetPanel.getLimit())) {
                soql.append("\nlimit ").append(limitOffsetPanel.getLimit());
            }
            if (Dtils.isNotBlank(limitOffsetPanel.getOffset())) {
                soql.append("\noffset ").append(limitOffsetPanel.getOffset());
            }
        }
        sqlEditor.setText(soql.toString());
    }

    /**
     * Returns " * " when nothing is selected, giving select * from the object. Otherwise fields
     * are sorted without case and split at the first dot. A prefix that names a child relationship
     * collects the rest of the field into a subquery, placed where that relationship first sorts.
     * Any other field is kept whole. Sorted Contacts.Email, Contacts.LastName, Name, with Contacts
     * a child, gives (select Email, LastName from Contacts) and then Name, each on its own
     * indented line.
     */
    private String buildSelectClause() {

        List<String> fields = selectedFields();
        if (fields.isEmpty()) {
            return " * ";
        }

        // Sorts the returned list in place.
        fields.sort(Dtils::compareStringsIgnoreCase);

        Map<String, List<String>> childGroups = new HashMap<>();
        List<String> allFields = new ArrayList<>();

        for (String field : fields) {
            // substringBefore returns the whole field when it has no dot, so a plain field name is
            // also checked as a child relationship.
            String subObject = StringUtils.substringBefore(field, ".");
            if (Dtils.isBlank(subObject)) {
                // blank field names are skipped
            } else if (sobjectDetails.isChildField(subObject)) {
                // Only the first field of a relationship adds its name, so each subquery appears
                // once.
                if (!childGroups.containsKey(subObject)) {
                    allFields.add(subObject);
                }
                List<String> subFields = Dtils.initList(childGroups.get(subObject));
                subFields.add(StringUtils.substringAfter(field, "."));
                childGroups.put(subObject, subFields);
            } else {
                allFields.add(field);
            }
        }

        String fieldsClause = allFields.stream().map((field) -> {
            if (childGroups.containsKey(field)) {
                return "(select\n        " + childGroups.get(field).stream().collect(Collectors.joining(",\n        "))
                        + "\n    from " + field + ")";
            } else {
                return field;
            }
        }).collect(Collectors.joining(",\n    "));

        return "\n    " + fieldsClause + "\n";
    }

    /**
     * Returns a list of fields that the user has selected in the editor
     */
    private List<String> selectedFields () {

        // fieldPanel takes precedence when set; otherwise the list comes from fieldSelector.
        if (fieldPanel != null) {
            return fieldPanel.getSelectedFields();
        }

        return fieldSelector.getSelectedFields();
    }

    @Override
    protected void okPressed() {

        // A blank editor keeps the dialog open with an error. Otherwise the text is returned as it
        // stands, semicolons included.
        if (Dtils.isBlank(sqlEditor.getContent())) {
            setErrorMessage("Please build a query to proceed or cancel if you want to skip building");
            return;
        }

        generatedSoql = sqlEditor.getContent();

        super.okPressed();
    }

    public String getSoql() {
        return generatedSoql;
    }

    /**
     * Returns this so the call can chain after the constructor.
     */
    public SoqlBuilderDialog setExecuteEnabled(boolean executeEnabled) {
        this.executeEnabled = executeEnabled;
        return this;
    }
}
