/*
 * An SWT panel with a checkable tree of metadata types above a filter panel, split 60/40. The tree
 * is built from MetadataCatalog's code, standard and folder labels, with blank-label nodes as
 * separators. For each foldered type, a background job fills its children with folders from the
 * source or target connection. In compare mode it merges both connections and marks each folder
 * added, same or deleted. Activating, selecting or using context menu actions publishes the chosen
 * nodes to selectionListener. Changing connections rebuilds the whole tree.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.model.DiffStatus;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.tree.TreeOptions;
import com.raldefen.realfire.internal.common.tree.TreePanel;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.deployments.model.MetadataComponentFilter;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class MetadataSelectionPanel extends SubscribedComposite {
    /**
     * The catalog builds its lists lazily, on the first buildNodes call.
     */
    private MetadataCatalog typeCatalog = new MetadataCatalog();
    private SfdcConn sourceConn;
    private SfdcConn targetConn;
    private ComponentsPickerMode mode;
    private TreePanel<MetadataNode> treeViewer;
    private Consumer<List<MetadataNode>> selectionListener;
    private Consumer<MetadataComponentFilter> filterListener;
    private MetadataFilterPanel filterPanel;

    /**
     * The tree must exist before refreshTree, which calls setItems on treeViewer.
     */
    public MetadataSelectionPanel(Composite parent, SfdcConn sourceConn, SfdcConn targetConn, ComponentsPickerMode mode,
            Consumer<List<MetadataNode>> selectionListener, Consumer<MetadataComponentFilter> filterListener) {
        super(parent);
        this.sourceConn = sourceConn;
        this.targetConn = targetConn;
        this.mode = mode;
        this.selectionListener = selectionListener;
        this.filterListener = filterListener;

        ResizableSplitPane split = new ResizableSplitPane(this, SWT.VERTICAL);

        createTree(split);
        createFilterPanel(split);
        split.applyWeights(60, 40);

        refreshTree();
    }

    private void createFilterPanel(ResizableSplitPane split) {
        filterPanel = new MetadataFilterPanel(split, filterListener);
    }

    private void createTree(ResizableSplitPane split) {
        TreeOptions<MetadataNode> options = new TreeOptions<MetadataNode>();

        options.setCheckable(true);
        options.setCustomViewer(true);
        options.setMenuAction(this::addContextActions);
        options.setActivateAction(this::publishSelection);
        // A node that differs between connections shows its status, e.g. an added folder "Sales"
        // renders as "Sales (+)" and a deleted one as "Sales (-)". Unchanged or unset nodes show
        // the bare label.
        options.setTextProvider(entity -> {
            if (entity.getDiffStatus() != null && entity.getDiffStatus() != DiffStatus.same) {
                return entity.getLabel() + " (" + (entity.getDiffStatus().isDeleted() ? "-" : "+") + ")";
            }

            return entity.getLabel();
        });
        options.setTooltipFunction(entity -> Dtils.isBlank(entity.getLabel()) ? null : "icons2/Module.png");
        // Republishes the panel's current getSelectedItems on every selection change, instead of
        // the nodes passed to the callback.
        options.setSelectionAction(nodes -> {
            publishSelection(treeViewer.getSelectedItems());
        });
        this.treeViewer = new TreePanel<MetadataNode>(split, options);
    }

    private void refreshTree() {
        this.treeViewer.setItems(buildNodes());
    }

    /**
     * With neither connection set the tree is empty. Otherwise nodes follow the catalog's section
     * order.
     */
    private List<MetadataNode> buildNodes() {
        if (this.sourceConn == null && this.targetConn == null) {
            return new ArrayList<MetadataNode>();
        }

        List<MetadataNode> children = new ArrayList<MetadataNode>();

        if (mode.supportsWildcards()) {
            children.add(new MetadataNode("Wildcards"));
        }

        // The blank node after Wildcards is added only when Wildcards was added.
        if (!children.isEmpty()) {
            children.add(new MetadataNode(""));
        }

        for (String code : typeCatalog.getCodeLabels()) {
            children.add(new MetadataNode(code));
        }

        children.add(new MetadataNode(""));

        // Indented labels are children of the preceding top-level type
        MetadataNode parentNode = null;
        for (String type : typeCatalog.getStandardLabels()) {
            // The node label is trimmed, but the indent test below checks the untrimmed catalog
            // label.
            MetadataNode typeNode = new MetadataNode(type.trim());
            if (type.startsWith("    ") && parentNode != null) {
                parentNode.addChild(typeNode);
            } else {
                children.add(typeNode);
                parentNode = typeNode;
            }
        }

        children.add(new MetadataNode(""));

        List<MetadataNode> foldredChildren = new ArrayList<MetadataNode>();
        for (String type : typeCatalog.getFolderLabels()) {
            MetadataNode typeNode = new MetadataNode(type.trim());
            // Folder labels are all added with a type, so the lookup yields a one-element list
            // whose type is set on the node.
            MetadataType mdType = typeCatalog.getTypesForLabel(type).get(0);

            typeNode.setType(mdType);
            children.add(typeNode);
            if (mdType.isFolderedType()) {
                typeNode.setType(mdType);
                foldredChildren.add(typeNode);
            }
        }

        // This only starts background jobs, so the list returns before any folders are loaded.
        this.fetchFolders(foldredChildren, false);

        return children;
    }

    /**
     * One job per parent lets each foldered type load on its own. Refresh is false on a tree build
     * and true from the context menu.
     */
    private void fetchFolders(List<MetadataNode> parents, boolean refresh) {
        for (MetadataNode parent : parents) {
            Utils.createJob("Fetching Folders...", (monitor) -> {
                refreshFolders(parent, refresh, monitor);
            });
        }
    }

    private void refreshFolders(MetadataNode parent, boolean refresh, IProgressMonitor monitor) {
        monitor.beginTask("Refreshing " + parent.getType().name() + " Folders...", -1);
        MetadataType folderType = parent.getType().getFolderType();

        // The placeholder is marked as loading so publishSelection ignores it if it is checked.
        parent.setChildren(Dtils.listOf(new MetadataNode("Loading...").setLoading(true)));

        Utils.runInUiThread(() -> {
            treeViewer.refreshItem(parent);
        });

        // Matching is by label, namespace suffix included. For example, source {A, B} and target
        // {B, C} give A added, B same (source node kept) and C deleted (target node added).
        if (mode == ComponentsPickerMode.compare) {
            List<MetadataNode> sourceNodes = loadComponents(sourceConn, folderType, refresh);
            List<MetadataNode> targetNodes = loadComponents(targetConn, folderType, refresh);
            List<MetadataNode> compareList = new ArrayList<MetadataNode>();
            Map<String, MetadataNode> sourceNodesMap = new HashMap<String, MetadataNode>();

            for (MetadataNode sourceNode : sourceNodes) {
                sourceNode.setDiffStatus(DiffStatus.added);
                compareList.add(sourceNode);
                sourceNodesMap.put(sourceNode.getLabel(), sourceNode);
            }

            for (MetadataNode targetNode : targetNodes) {
                MetadataNode sNode = sourceNodesMap.get(targetNode.getLabel());
                if (sNode != null) {
                    sNode.setDiffStatus(DiffStatus.same);
                } else {
                    targetNode.setDiffStatus(DiffStatus.deleted);
                    compareList.add(targetNode);
                }
            }
            // Sorted by label so source-only and target-only folders interleave alphabetically.
            Collections.sort(compareList, TypeUtils.compare(node -> node.getLabel()));
            parent.setChildren(compareList);
        } else {
            // Modes other than compare read from a single connection, chosen by activeConn.
            parent.setChildren(loadComponents(activeConn(), folderType, refresh));
        }

        Utils.runInUiThread(() -> {
            treeViewer.refreshItem(parent);
        });
    }

    /**
     * Labels include the namespace when one is present, e.g. name "Reports" with namespace "ns"
     * becomes "Reports (ns)". The folder keeps the bare name.
     */
    private List<MetadataNode> loadComponents(SfdcConn conn, MetadataType type, boolean refresh) {
        return conn.getMetadataList(Dtils.listOf(new MetadataListReq(type)), refresh).getComponents().stream()
                .sorted(TypeUtils.compare(comp -> comp.getName())).map(comp -> {
                    String folderLabel;
                    if (Dtils.isBlank(comp.getNamespace())) {
                        folderLabel = comp.getName();
                    } else {
                        folderLabel = comp.getName() + " (" + comp.getNamespace() + ")";
                    }
                    // Setting the folder makes needsFolderLoad false, so these nodes are published
                    // when selected.
                    return new MetadataNode(folderLabel).setFolder(comp.getName()).setType(type.getFolderedType());
                }).collect(Collectors.toList());
    }

    private SfdcConn activeConn() {
        // Delete modes read from the target connection; every other mode reads from the source.
        return (mode == ComponentsPickerMode.post_delete || mode == ComponentsPickerMode.pre_delete) ? this.targetConn : this.sourceConn;
    }

    /**
     * The listener always receives a list, which may be empty.
     */
    private void publishSelection(List<MetadataNode> nodes) {
        List<MetadataNode> selectedTypes = new ArrayList<MetadataNode>();
        for (MetadataNode node : nodes) {
            if (node.isLoading()) {
                continue;
            }

            // A type node still waiting on folders is not published. It is passed to toggleItem
            // instead.
            if (node.getType() == null || !node.needsFolderLoad()) {
                selectedTypes.add(node);
            } else {
                treeViewer.toggleItem(node);
            }
        }

        this.selectionListener.accept(selectedTypes);
    }

    private void addContextActions(MenuBuilder menuBuilder) {
        // Read before the hasSelection check; the Refresh Folders action below uses this snapshot.
        List<MetadataNode> selectedNodes = treeViewer.getSelectedItems();
        if (!treeViewer.hasSelection()) {
            return;
        }

        menuBuilder.addItem("Select", () -> {
            treeViewer.checkItems(treeViewer.getTreeSelection());
            publishSelection(treeViewer.getSelectedItems());
        });

        menuBuilder.addItem("Unselect", () -> {
            treeViewer.uncheckItems(treeViewer.getTreeSelection());
            publishSelection(treeViewer.getSelectedItems());
        });

        // Offered only when exactly one node is selected and it is a foldered type node without a
        // folder. It reloads that type with refresh set to true.
        if (selectedNodes.size() == 1 && selectedNodes.get(0).needsFolderLoad()) {
            menuBuilder.addItem("Refresh Folders", () -> {
                this.fetchFolders(Dtils.listOf(selectedNodes.get(0)), true);
            });

        }
    }

    /**
     * Rebuilds every node, which drops current checks and starts new folder jobs for each foldered
     * type.
     */
    public void setConnections(SfdcConn sourceConn, SfdcConn targetConn) {
        this.sourceConn = sourceConn;
        this.targetConn = targetConn;
        refreshTree();
    }

    public MetadataCatalog getTypeCatalog() {
        return typeCatalog;
    }
}
