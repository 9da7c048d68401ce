/*
 * Two-pane dialog for choosing profiles/permission sets. The left pane lists those of the
 * connection picked in a combo, and the right pane holds the accumulated selection, which can span
 * several connections. Toolbar items, context-menu actions and opening rows move entries between
 * the panes. Each change to selectedProfiles is followed by pushing that list to the right panel
 * again. On OK the selection is checked and is then available from getSelectedProfiles.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ProsetPickerDialog extends BaseDialog2 {
    private ProsetListPanel availablePanel;
    private ConnectionComboPicker connectionSelector;
    private ProsetListPanel selectedPanel;
    /**
     * The add, remove, sort and clear actions change this list in place, and getSelectedProfiles
     * returns it.
     */
    private List<Proset> selectedProfiles = new ArrayList();

    public ProsetPickerDialog(Shell shell, List<Proset> list) {
        super(shell, "GlobalProsetPickerDialog", true);
        this.selectedProfiles = Dtils.listOf(list);
    }

    @Override
    protected Control createDialogArea(Composite composite) {
        this.setTitle("Select Profiles/Permission Sets");
        this.setMessage("Select connection and then select one or more Profile/Permission Sets");
        Composite area = (Composite)super.createDialogArea(composite);
        SubscribedPanel subscribedPanel = new SubscribedPanel(area);
        ResizableSplitPane resizableSplitPane = new ResizableSplitPane(subscribedPanel, 256);
        // The available section is built first so it sits on the left; building it also loads the
        // list for the combo's current connection.
        this.buildAvailableSection(resizableSplitPane);
        this.buildSelectedSection(resizableSplitPane);
        resizableSplitPane.applyWeights(1, 1);
        // This must run after buildSelectedSection, because selectedPanel is only assigned there.
        this.selectedPanel.setProsets(this.selectedProfiles);
        this.availablePanel.setFocus();
        return area;
    }

    private void buildSelectedSection(ResizableSplitPane resizableSplitPane) {
        SubscribedPanel subscribedPanel = new SubscribedPanel(resizableSplitPane);
        new HelpLabel(subscribedPanel, "Selected Profiles/Permsets", "This list shows all currently selected Profiles/Permsets across connections. Select one or more users and click on Unselect in toolbar to remove from the list.", true);
        Toolbar toolbar = new Toolbar(subscribedPanel);
        toolbar.addFilter(string -> this.selectedPanel.setFilterText(string));
        toolbar.addSeparator();
        toolbar.addUnselectItem(() -> this.removeSelected());
        toolbar.addTextItem(null, "Sort", "Sorts the selected profiles so that same named profiles shows up side by side.", () -> this.sortSelected());
        toolbar.addSeparator();
        toolbar.build();
        // Opening rows in the right pane removes them from the selection, and the pane's status
        // messages are shown on its toolbar.
        this.selectedPanel = new ProsetListPanel(subscribedPanel, toolbar::setStatus, list -> this.removeSelected(), menuBuilder -> this.addUnselectActions(menuBuilder));
    }

    private void addUnselectActions(MenuBuilder menuBuilder) {
        menuBuilder.addItem("Unselect", () -> this.removeSelected());
        menuBuilder.addItem("Unselect All", () -> this.clearSelected());
    }

    private void sortSelected() {
        // The sort key is the name, then "#", then the connection name. "Admin#Prod" and
        // "Admin#Sandbox" share the prefix "Admin#", so profiles with the same name from different
        // connections end up next to each other.
        this.selectedProfiles.sort(TypeUtils.compare(proset -> proset.getName() + "#" + proset.getConnection().getName()));
        this.selectedPanel.setProsets(this.selectedProfiles);
    }

    private void clearSelected() {
        this.selectedProfiles.clear();
        this.selectedPanel.setProsets(this.selectedProfiles);
    }

    private void removeSelected() {
        for (Proset proset : this.selectedPanel.getSelectedProfiles()) {
            // List.remove(Object) matches by equals and drops the first matching entry;
            // addSelected never adds an entry that is already present.
            this.selectedProfiles.remove(proset);
        }
        this.selectedPanel.setProsets(this.selectedProfiles);
    }

    private void buildAvailableSection(Composite composite) {
        SubscribedComposite subscribedComposite = new SubscribedComposite(composite);
        new HelpLabel(subscribedComposite, "Available Profiles/Permsets", "This list shows all available Profiles/Permsets from the selected connection. Select one or more users and click on Select action in toolbar.", true);
        Toolbar toolbar = new Toolbar(subscribedComposite);
        this.connectionSelector = new ConnectionComboPicker(toolbar);
        toolbar.addControlItem(this.connectionSelector, 150);
        toolbar.addSeparator();
        toolbar.addFilter(string -> this.availablePanel.setFilterText(string));
        toolbar.addSeparator();
        toolbar.addSelectItem(() -> this.addSelected());
        toolbar.addSeparator();
        toolbar.build();
        // Choosing another connection in the combo reloads the left pane with that connection's
        // prosets.
        this.connectionSelector.setSelectionListener(salesforceConnection -> this.loadAvailable());
        this.availablePanel = new ProsetListPanel(subscribedComposite, toolbar::setStatus, list -> this.addSelected(), menuBuilder -> this.addSelectAction(menuBuilder));
        // Fills the left pane once at build time, before the user touches the combo.
        this.loadAvailable();
    }

    private void addSelectAction(MenuBuilder menuBuilder) {
        menuBuilder.addItem("Select", () -> this.addSelected());
    }

    private void addSelected() {
        for (Proset proset : this.availablePanel.getSelectedProfiles()) {
            // Matching is by equals; an entry already in the selection is skipped, so selecting it
            // again adds no duplicate.
            if (this.selectedProfiles.contains(proset)) continue;
            this.selectedProfiles.add(proset);
        }
        this.selectedPanel.setProsets(this.selectedProfiles);
    }

    private void loadAvailable() {
        SalesforceConnection salesforceConnection = this.connectionSelector.getSelectedConnection();
        // Replaces the left pane with the connection's metadata prosets, sorted by label.
        this.availablePanel.setProsets(salesforceConnection.getConnectionMetadata().getProsets().stream().sorted(TypeUtils.compare(proset -> proset.getLabel())).collect(Collectors.toList()));
    }

    @Override
    protected void createButtonsForButtonBar(Composite composite) {
        this.createButton(composite, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        this.createButton(composite, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(1000, 600);
    }

    public List<Proset> getSelectedProfiles() {
        // Returns the live list that the dialog edits, not a copy.
        return this.selectedProfiles;
    }

    @Override
    protected void okPressed() {
        // Without an explicit selection, take what is highlighted in the available list
        if (this.selectedProfiles.isEmpty()) {
            List<Proset> list = this.availablePanel.getSelectedProfiles();
            if (list.isEmpty()) {
                this.setErrorMessage("Please select one or more Profiles/Permsets and try again");
                return;
            }
            // The highlighted rows become the result, as if Select had been pressed first.
            this.selectedProfiles.addAll(list);
        }
        // A selection of more than 5000 entries sets an error, and the dialog stays open.
        if (this.selectedProfiles.size() > 5000) {
            this.setErrorMessage("You can only select upto 500 Profiles/Permsets but currently selected " + this.selectedProfiles.size() + ". Please unselect few and try again.");
            return;
        }
        // The dialog closes with OK only once both checks have passed.
        super.okPressed();
    }
}
