/*
 * Shows metadata dependencies of a Salesforce org for a chosen metadata type and set of names. The
 * toolbar collects the connection, type and search text. fetchDependencies loads components in a
 * background task, and showResults fills the left Components grid. That grid's selection handler
 * fills the right Dependencies grid from the components' dependency lists. The Dependencies grid's
 * context menu and open handler turn its rows into file names for searching, opening or drilling
 * into another dependency view, and exportAnalysis writes the last fetched components to CSV.
 */
package com.raldefen.realfire.internal.metadatadependency;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.common.LongTextDialog;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.MetadataTypeCombo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.metadatadependency.model.MetadataDependency;
import com.raldefen.realfire.internal.metadatadependency.model.MetadataDependencyComponent;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.ProjectService;
import com.raldefen.realfire.internal.editor.csveditor2.CsvDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class MetadataDependencyPanel extends ConnectionPanel {
	/**
	 * Initial type and search text from the constructor; refresh copies them into the toolbar
	 * controls once.
	 */
	private MetadataType metadataType;
	private String searchText;

    // Toolbar
    private Toolbar toolbar;
    private ConnectionComboPicker connectionSelector;
    private MetadataTypeCombo typeSelector;

    /**
     * Right-hand grid; null until showResults first builds it together with componentTable and the
     * split pane.
     */
    private DataTableWidget<MetadataDependency> dependencyTable;
    /**
     * Notice shown before any result exists; showResults disposes it when it first builds the
     * grids.
     */
    private MessagePanel infoNote;

    private DataTableWidget<MetadataDependencyComponent> componentTable;


    /**
     * Last list passed to showResults; exportAnalysis treats null as no result yet, while an empty
     * list still exports a file.
     */
    private List<MetadataDependencyComponent> components;
	
	public MetadataDependencyPanel(Composite parent, SalesforceConnection conn, MetadataType type, String searchText) {
		super(parent, conn);

		this.metadataType = type;
		this.searchText = searchText;

        // Below Professional+, only the notice is added and the constructor returns before
        // buildToolbar, so the toolbar fields stay null and refresh never runs.
        if (!LicenseFeatures.INSTANCE.isProfessionalPlus()) {
            new MessagePanel(this, "Metadata Dependency feature is available in Professional+ editons");
            return;
        }

        buildToolbar(this);
        infoNote = new MessagePanel(this, "Note that Salesforce Metadata Dependency API is still in Beta hence keep following points in mind.\n\n" +
            "1. Works only in non-Production orgs\n" +
            "2. Works only for Custom components\n" +
            "3. Results may not be accurate");

        // refresh reads toolbar, connectionSelector and typeSelector, so it has to run after
        // buildToolbar.
        refresh();
	}

    /**
     * Pushes the constructor's connection, type and search text into the toolbar controls. It
     * fetches at once only when both a connection and non-blank text are given, so opening with no
     * names never raises the "Fetch All?" question.
     */
    private void refresh() {
        if (connection != null) {
            connectionSelector.setSelectedConnection(connection);
        }

        if (metadataType != null) {
            typeSelector.setSelectedType(metadataType);
        }

        if (Dtils.isNotBlank(searchText)) {
            toolbar.setSearchValue(searchText);
        }

        if (connection != null && Dtils.isNotBlank(searchText)) {
            fetchDependencies();
        }
    }

    /**
     * Builds the left Components pane: a label, a filter toolbar and a single-select grid whose
     * selection handler rebuilds the Dependencies grid.
     */
    private void createWrapper(Composite parent) {
        SubscribedComposite wrapper = new SubscribedComposite(parent);

        new Label(wrapper, SWT.NONE).setText("Components");

        // This local Toolbar shadows the panel's main toolbar field, so the lambdas in this method
        // use the pane's own toolbar.
        Toolbar toolbar = new Toolbar(wrapper);
        // Filtering runs both ways: text typed here filters the grid, and the grid reports its
        // filter text back through setFilterListener to toolbar.setText.
        toolbar.onFilter(searchText -> componentTable.applyFilter(searchText));
        toolbar.addFlexibleSpace();

        DataTableBuilder<MetadataDependencyComponent> dtBuilder = new DataTableBuilder<>();
        dtBuilder.setName(getClass().getCanonicalName() + ".components");
        dtBuilder.setMultiSelect(false);
        dtBuilder.setFilterListener(searchText -> toolbar.setText(searchText));
        dtBuilder.setConnection(connection);
        dtBuilder.setTitle("Components");
        dtBuilder.setSelectionHandler(selection -> collectComponentDependencies());

        dtBuilder.addColumn("Name", ColumnType.text, 300, d -> d.getName());
        // Counts one component's dependencies by direction. For example, 5 dependencies where
        // isReferences holds for 3 and isReferencedBy for 2 show 3 and 2.
        dtBuilder.addColumn("References", ColumnType.int_, 100, 
            d -> Dtils.filter(d.getDependencies(), dep -> dep.isReferences()).size());
        dtBuilder.addColumn("Referenced By", ColumnType.int_, 100, 
            d -> Dtils.filter(d.getDependencies(), dep -> dep.isReferencedBy()).size());            
        dtBuilder.addColumn("Namespace", ColumnType.text, 100, d -> d.getNamespace());
        dtBuilder.addColumn("Id", ColumnType.text, 150, d -> d.getId());

        componentTable = new DataTableWidget<>(wrapper, dtBuilder);
    }

    /**
     * Merges the dependency lists of every item componentTable.getItems() returns into one list
     * and replaces the Dependencies grid contents. Duplicates across components are kept.
     */
    private void collectComponentDependencies() {
        List<MetadataDependency> allDependencies = new ArrayList<>();
        componentTable.getItems().forEach(c -> allDependencies.addAll(c.getDependencies()));

        dependencyTable.setItems(allDependencies);
    }

    /**
     * Builds the right Dependencies pane. Its open handler ignores the row passed in and always
     * runs searchSelectedFiles, and populateContextMenu fills the context menu from the current
     * selection.
     */
    private void buildDependenciesPanel(Composite parent) {
        SubscribedComposite wrapper = new SubscribedComposite(parent);

        new Label(wrapper, SWT.NONE).setText("Dependencies (select one or more Components)");

        // Local toolbar again shadows the field; the filter and listener lambdas below bind to
        // this pane's toolbar.
        Toolbar toolbar = new Toolbar(wrapper);
        toolbar.onFilter(searchText -> dependencyTable.applyFilter(searchText));
        toolbar.addFlexibleSpace();

        DataTableBuilder<MetadataDependency> dtBuilder = new DataTableBuilder<>();
        dtBuilder.setName(getClass().getCanonicalName() + ".dependencies");
        dtBuilder.setMultiSelect(false);
        dtBuilder.setFilterListener(searchText -> toolbar.setText(searchText));
        dtBuilder.setMenuContributor(menu -> populateContextMenu(menu));
        dtBuilder.setOpenHandler(dependency -> searchSelectedFiles());
        dtBuilder.setConnection(connection);
        dtBuilder.setTitle("Dependencies");

        dtBuilder.addColumn("Name", ColumnType.text, 300, d -> d.getName());
        dtBuilder.addColumn("Dependency Type", ColumnType.text, 100, d -> d.getDependnecyType());
        dtBuilder.addColumn("Reference Type", ColumnType.text, 100, d -> d.getRefType());
        dtBuilder.addColumn("Reference Namespace", ColumnType.text, 150, d -> d.getRefNamespace());
        dtBuilder.addColumn("Reference Name", ColumnType.text, 300, d -> d.getRefName());
        dtBuilder.addColumn("Reference Id", ColumnType.text, 100, d -> d.getRefId());

        dependencyTable = new DataTableWidget<>(wrapper, dtBuilder);
    }

    /**
     * Opens another dependency view for the single row's referenced component. refType must pass
     * MetadataType.isValid before valueOf converts it; otherwise only a warning is shown.
     */
    private void viewDependencyMetadata() {
        if (dependencyTable.hasSingleItem()) {
            MetadataDependency dependency = dependencyTable.getFirstItem();

            if (!MetadataType.isValid(dependency.getRefType())) {
                Utils.showWarning("Metadata Dependency Not Available", "Metadata dependency analysis is not available for type "
                                    + dependency.getRefType());
                return;
            }

            ActionsManager.INSTANCE.showMetadataDependencies(connection, MetadataType.valueOf(dependency.getRefType()), dependency.getRefName());
        }
    }

    /**
     * Opens the files of the rows' referenced components. getReferenceFileNames drops rows whose
     * refType is not a valid MetadataType, so the call can receive fewer names than there are
     * rows.
     */
    private void openDependencyFiles() {
        if (dependencyTable.getItems().isEmpty()) {
            toolbar.showWarning("Please select one or more items and try again");
            return;
        }

        ActionsManager.INSTANCE.openMetadataFiles(connection, getReferenceFileNames());
    }

    /**
     * Reads the files from getSelectedFileNames into the project and searches them for the name
     * from getSelectedReferenceName. The checks run in order, and each stops at its first warning.
     */
    private void searchSelectedFiles() {
        if (!componentTable.hasSingleItem()) {
            toolbar.showWarning("Please select one Component in left grid and try again.");
            return;
        }

        if (dependencyTable.getItems().isEmpty()) {
            toolbar.showWarning("Please select one or more Dependencies in the right grid and try again");
            return;
        }

        // For example, two rows with isReferences true give a count of 2 and are rejected; counts
        // of 0 or 1 pass.
        long referenceCount = dependencyTable.getItems().stream().filter(dep -> dep.isReferences()).count();

        // At most one dependency of type 'References' may be searched at a time
        if (referenceCount > 0 && referenceCount != 1) {
            toolbar.showWarning("You can search with in one Dependency of type 'References'!");
            return;
        }

        // Both values are computed before the task starts, so the task works on a fixed list and
        // name.
        List<String> fileNames = getSelectedFileNames();
        String refName = getSelectedReferenceName();

        if (!fileNames.isEmpty()) {
            // Order inside the task: read the files, refresh the project, then search using only
            // base names. FilenameUtils.getName strips folders, so "classes/Foo.cls" is searched
            // as "Foo.cls".
            connection.runWithProgress("Fetching details and searching...", monitor -> {
                connection.getExplorer().readMetadataFiles(fileNames, monitor);
                ProjectService.instance.refreshProject(connection.getName(), monitor);
                ActionsManager.INSTANCE.searchMetadataFiles(connection, 
                        Dtils.mapValues(fileNames, n -> FilenameUtils.getName(n)), 
                        refName, monitor);
            });
        }
    }

    /**
     * Picks the search text from the first row. A 'References' row gives the referenced name; any
     * other row gives its own name. For child metadata types a dotted name keeps only the part
     * after the last dot, so "Parent.Child" becomes "Child"; names of non-child or invalid types
     * stay whole.
     */
    private String getSelectedReferenceName() {
        MetadataDependency dependency = dependencyTable.getFirstItem();
        String name = null;

        if (dependency.isReferences()) {
            name = dependency.getRefName();

            if (name.contains(".") && MetadataType.isValid(dependency.getRefType())
                    && MetadataType.valueOf(dependency.getRefType()).isChild()) {
                name = StringUtils.substringAfterLast(name, ".");
            }
        }
        else {
            name = dependency.getName();

            if (name.contains(".") && MetadataType.isValid(dependency.getType())
                    && MetadataType.valueOf(dependency.getType()).isChild()) {
                name = StringUtils.substringAfterLast(name, ".");
            }
        }

        return name;
    }

    /**
     * Maps each row to the file that should contain the match. A 'References' row maps to the
     * component's own file (type and name); any other row maps to the referenced component's file
     * (refType and refName). Rows whose chosen type fails MetadataType.isValid are skipped, so the
     * list can be empty, and searchSelectedFiles then does nothing.
     */
    private List<String> getSelectedFileNames() {
        List<MetadataDependency> dependencies = dependencyTable.getItems();
        List<String> fileNames = dependencies.stream()
                                .filter(dep -> {
                                    if (dep.isReferences()) {
                                        return MetadataType.isValid(dep.getType());
                                    }
                                    else {
                                        return MetadataType.isValid(dep.getRefType());
                                    }
                                })
                                .map(dep -> {
                                    if (dep.isReferences()) {
                                        return MetadataUtils.getFileName(MetadataType.valueOf(dep.getType()), dep.getName());
                                    }
                                    else {
                                        return MetadataUtils.getFileName(MetadataType.valueOf(dep.getRefType()), dep.getRefName());
                                    }
                                })
                                .collect(Collectors.toList());
        return fileNames;
    }

    /**
     * Unlike getSelectedFileNames, this always uses the referenced side of each row.
     */
    private List<String> getReferenceFileNames() {
        List<MetadataDependency> dependencies = dependencyTable.getItems();
        List<String> fileNames = dependencies.stream()
                                .filter(dep -> MetadataType.isValid(dep.getRefType()))
                                .map(dep -> MetadataUtils.getFileName(MetadataType.valueOf(dep.getRefType()), dep.getRefName()))
                                .collect(Collectors.toList());
        return fileNames;
    }

    /**
     * Builds the main toolbar. Choosing a connection calls setConnection at once, but the type and
     * search text are read only when fetchDependencies runs.
     */
    private void buildToolbar(Composite parent) {
        toolbar = new Toolbar(parent);
        connectionSelector = toolbar.addConnectionPicker(connection);
        connectionSelector.setSelectionListener(selectedConn -> setConnection(selectedConn));

        toolbar.addSeparator();
        typeSelector = new MetadataTypeCombo(toolbar, null);
        toolbar.addControlItem(typeSelector, 150);
        // The first callback does nothing; only the second one starts a fetch.
        toolbar.addSearchBox(text -> {}, text -> fetchDependencies());
        toolbar.addEditItemWithText("", "Edit the Metadata Names in full text editor dialog", () -> editMetadataNames());
        toolbar.addButton("View Dependency", "View Dependency", () -> fetchDependencies());
        toolbar.addSeparator();
        toolbar.addTextItem(null, "Export", "Export dependency analysis data", 
                    () -> exportAnalysis());
        toolbar.addSeparator();
        toolbar.addDivider(null, true);
    }

    /**
     * Writes every dependency of every fetched component, not only the rows currently in the grid.
     * A blank file name from the chooser writes nothing. The default name uses the type selected
     * now, which may differ from the type that was fetched.
     */
    private void exportAnalysis() {
        if (components == null) {
            toolbar.showWarning("Analysis result is empty!");
            return;
        }

        String fileName = Utils.chooseSaveFileWithExtension("metadata-dependency-" + typeSelector.getSelectedType() + ".csv", "csv");
        if (Dtils.isBlank(fileName)) {
            return;
        }

        // One row per dependency of every component, with the columns of the Dependencies grid.
        List<List<String>> rows = new ArrayList<>();
        for (MetadataDependencyComponent component : components) {
            for (MetadataDependency d : component.getDependencies()) {
                rows.add(Arrays.asList(d.getName(), d.getDependnecyType(), d.getRefType(), d.getRefNamespace(), d.getRefName(), d.getRefId()));
            }
        }
        CsvDocument.write(new File(fileName),
                List.of("Name", "Dependency Type", "Reference Type", "Reference Namespace", "Reference Name", "Reference Id"), rows);

        ActionsManager.INSTANCE.showFileActions(new File(fileName), "Dependencies Exported",
                "Dependencies have been exported to file at " + new File(fileName).getAbsolutePath());
    }

    /**
     * Edits the search text in a larger dialog. Only an open() result of zero copies the text
     * back; no fetch is started.
     */
    private void editMetadataNames() {
        LongTextDialog dialog = new LongTextDialog(Utils.getModalShell(), "Metadata Full Names", 
                "Enter one or more metadata names whose dependency needs to be shown. You can enter either comma separated or new line", 
                toolbar.getSearchText(), false);
        if (!Utils.isZero(dialog.open())) {
            return;
        }

        toolbar.setSearchValue(dialog.getText());
    }

    /**
     * Search Files and Open Files need any selection, while View Metadata Dependency needs exactly
     * one item.
     */
    private void populateContextMenu(MenuBuilder builder) {
        if (dependencyTable.hasSelection()) {
            builder.addItem("Search Files", () -> searchSelectedFiles());
            builder.addItem("Open Files", () -> openDependencyFiles());
        }

        if (dependencyTable.hasSingleItem()) {
            builder.addItem("View Metadata Dependency", () -> viewDependencyMetadata());
        }
    }

    /**
     * Connection copy, type and text are read before the task starts, so toolbar changes made
     * during a fetch do not affect it. Blank text means fetching all components of the type, which
     * needs a yes answer first.
     */
    private void fetchDependencies() {
        SalesforceConnection fetchConnection = connectionSelector.getSelectedConnectionCopy();
        MetadataType type = typeSelector.getSelectedType();
        String text = toolbar.getSearchText();

        if (Dtils.isBlank(text)) {
            if (!Utils.askQuestion("Fetch All?", "Are you sure you want to fetch details of all " + type + " components?")) {
                return;
            }
        }

        toolbar.runWithProgress(this, "Getting Metadata Dependency...", monitor -> {
            monitor.beginTask("", -1);
            try {
                List<MetadataDependencyComponent> components 
                    = MetadataDependencyService.instance.getDependencies(fetchConnection, type,  text, monitor);

                // Grid and toolbar updates go through Utils.runInUiThread because this code runs
                // inside the progress task.
                Utils.runInUiThread(() -> {
                    showResults(components);
                    toolbar.setText("");
                });
            }
            catch (Exception ex) {
                Utils.runInUiThread(() -> {
                    toolbar.setText("");
                    toolbar.showWarning("Error error the dependency");

                });
                // Rethrown after the warning so runWithProgress also receives the failure.
                throw ex;
            }
        });


    }

    /**
     * The first call disposes the notice, builds both panes in a split of 30 to 70 and lays out
     * again; later calls reuse the existing grids.
     */
    private void showResults(List<MetadataDependencyComponent> components) {
        if (this.dependencyTable == null) {
            Utils.disposeControl(infoNote);

            ResizableSplitPane splitPane = new ResizableSplitPane(this, SWT.HORIZONTAL);
    
            createWrapper(splitPane);
            buildDependenciesPanel(splitPane);
    
            splitPane.applyWeights(30, 70);
    
            layout(true);
        }

        this.components = components;

        componentTable.setItems(components);

        // Cleared on every call, so after an empty result neither grid still shows rows from an
        // earlier fetch.
        dependencyTable.setItems(new ArrayList<>());
        if (!components.isEmpty()) {
            componentTable.onItemSelected(components.get(0));
        }
    }
}
