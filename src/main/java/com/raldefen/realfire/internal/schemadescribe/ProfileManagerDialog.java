/*
 * Lists the schema describe profiles held by SchemaDescriber.instance in a filterable table, with
 * a toolbar to add, edit and delete them. Add and edit open ProfileEditDialog and, only on OK,
 * pass the result to the describer. Every change ends with refresh, which reloads the table from
 * the describer, so the table always shows the describer's list rather than a local copy. The
 * dialog has a single Close button.
 */
package com.raldefen.realfire.internal.schemadescribe;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.schemadescribe.model.SchemaDescribeProfile;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ProfileManagerDialog extends BaseDialog2 {

    private Toolbar toolbar;
    private DataTableWidget<SchemaDescribeProfile> table;
    /**
     * Despite its name, this field holds the shared SchemaDescriber, and every profile read and
     * write in this dialog goes through it.
     */
    private SchemaDescriber mode = SchemaDescriber.instance;

    public ProfileManagerDialog(Shell shell) {
        super(shell, ProfileManagerDialog.class.getSimpleName(), true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Manage Schema Describe Profiles");
        Composite composite = (Composite) super.createDialogArea(parent);

        SubscribedComposite panel = new SubscribedComposite(composite);

        // The toolbar is created first because the table's status consumer writes to it. The
        // toolbar's lambdas read the table only when they fire, so it is fine that the table does
        // not exist yet when they are registered.
        createToolbar(panel);
        createProfileTable(panel);

        // The table is filled only after it has been built by createProfileTable.
        refresh();

        return composite;
    }

    private void createToolbar(Composite panel) {
        toolbar = new Toolbar(panel);
        toolbar.onFilter(t -> table.applyFilter(t));
        toolbar.addNewItem(() -> addProfile());
        toolbar.addEditItem(() -> editSelectedProfile());
        toolbar.addDeleteItem(() -> deleteSelectedProfiles());
        toolbar.initialize();
        toolbar.completeLayout();
    }

    private void editSelectedProfile() {
        // Editing needs exactly one item from the table; zero or several items show an error on
        // the toolbar and change nothing.
        if (table.getItems().size() != 1) {
            toolbar.showError("Please select single profile and try again");
            return;
        }
        ProfileEditDialog dlg = new ProfileEditDialog(Utils.getActiveShell(), table.getFirstItem());
        if (!Utils.isOk(dlg.open()))
            return;
        // The edit dialog changed the selected profile object in place; saveProfile is then asked
        // to store it.
        this.mode.saveProfile(dlg.getProfile());
        refresh();
    }

    private void addProfile() {
        ProfileEditDialog dlg = new ProfileEditDialog(Utils.getActiveShell(), null);
        if (!Utils.isOk(dlg.open()))
            return;
        // In add mode the dialog returns a new profile object, which is handed to addProfile only
        // after OK.
        this.mode.addProfile(dlg.getProfile());
        refresh();
    }

    private void refresh() {
        // The table is refilled from the describer's current list, so additions, edits and
        // removals appear after each action.
        this.table.setItems(this.mode.getProfiles());
    }

    private void deleteSelectedProfiles() {
        if (!table.hasSelection()) {
            toolbar.showError("Please select one or more Profiles and try again");
            return;
        }
        // Whatever the table returns as its items is passed on for removal, with no confirmation
        // step.
        mode.removeProfiles(table.getItems());
        refresh();
    }

    private void createProfileTable(Composite panel) {
        DataTableBuilder<SchemaDescribeProfile> builder = new DataTableBuilder<>();
        // Single selection keeps the edit path's one-item rule easy to satisfy; opening a row runs
        // the same edit action as the toolbar.
        builder.setMultiSelect(false);
        builder.setStatusConsumer(t -> toolbar.setStatus(t));
        builder.setName(this.getClass().getCanonicalName());
        builder.setTitle("Profiles");
        builder.setOpenHandler(ps -> editSelectedProfile());

        builder.addColumn("Name", ColumnType.text, 100, p -> p.name);
        builder.addColumn("Objects", ColumnType.text, 200, p -> p.includeObjectNames);
        builder.addColumn("Fields", ColumnType.text, 200, p -> p.includeFieldNames);
        // These two columns return null for every row, so their cells show no profile data.
        builder.addColumn("Decribe Options", ColumnType.text, 200, p -> null);
        builder.addColumn("Export Options", ColumnType.text, 200, p -> null);

        table = new DataTableWidget<>(panel, builder);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The only button uses the OK id with a Close label, so closing goes through okPressed,
        // which just closes the dialog.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(800, 600);
    }

    @Override
    protected void okPressed() {
        super.okPressed();
    }
}
