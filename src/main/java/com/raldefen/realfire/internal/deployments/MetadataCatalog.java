/*
 * Builds, once and on first request, the ordered label lists that a metadata picker shows, a
 * lookup from each label to its metadata type, and the list of wildcard ("*") resources. Each
 * public getter checks its own field and calls buildCatalog, which fills every list and map in one
 * pass. Labels go through addLabel, which applies the skip list and records the label-to-type
 * mapping. Standard types come from the full enum sorted by effective label. A child type follows
 * its parent, indented by four spaces.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MetadataCatalog {
    /**
     * addLabel checks this list; a label whose type is here is neither listed nor mapped, so
     * adding a type here hides it from every list buildCatalog makes.
     */
    private List<MetadataType> skipTypes = Dtils.listOf(MetadataType.ActionOverride,
            MetadataType.SharingRecalculation,
            MetadataType.SearchLayouts,
            MetadataType.FlowDefinition,
            MetadataType.GlobalPicklist,
            MetadataType.GlobalPicklistValue,
            MetadataType.Picklist,
            MetadataType.AssistantRecommendationType,
            MetadataType.Folder,
            MetadataType.FolderShare,
            MetadataType.Metadata,
            MetadataType.MetadataWithContent,
            MetadataType.Package,
            MetadataType.ArticleType,
            MetadataType.SharingRules,
            MetadataType.SharingBaseRule);
    private Map<MetadataType, Boolean> typeFlags = new HashMap<MetadataType, Boolean>();
    /**
     * Every list and map below stays null until the first getter call, and buildCatalog then sets
     * all of them together.
     */
    private List<String> selectedLabels;
    private List<String> standardLabels;
    private List<String> codeLabels;
    private List<String> folderLabels;
    private List<String> allLabels;
    private List<String> multiLabels;
    private List<String> selectableLabels;
    /**
     * Keyed by the trimmed label, so an indented child label resolves the same as a top-level one.
     * Each value holds only the type given to addLabel, which is null for the selection labels.
     */
    private Map<String, List<MetadataType>> typesByLabel;
    private List<MetadataResource> wildcardResources;

    public MetadataCatalog() {
    }

    /**
     * Any getter triggers the full build. Because buildCatalog sets every field, later calls to
     * any getter reuse the same lists.
     */
    public List<MetadataResource> getWildcardResources() {
        if (wildcardResources == null) {
            buildCatalog();
        }
        return wildcardResources;
    }

    public List<MetadataType> getTypesForLabel(String label) {
        if (typesByLabel == null) {
            buildCatalog();
        }
        // Trims the label, so indented standard labels can be passed as they are. Returns null for
        // a label that was never added or was skipped.
        return typesByLabel.get(label.trim());
    }

    public List<String> getStandardLabels() {
        if (this.standardLabels == null) {
            this.buildCatalog();
        }
        return standardLabels;
    }

    public List<String> getFolderLabels() {
        if (this.folderLabels == null) {
            this.buildCatalog();
        }
        return folderLabels;
    }

    /**
     * Recreates every collection before filling them. Reaching this code again would replace the
     * lists that callers already hold.
     */
    private void buildCatalog() {
        selectedLabels = new ArrayList<String>();
        codeLabels = new ArrayList<String>();
        standardLabels = new ArrayList<String>();
        allLabels = new ArrayList<String>();
        folderLabels = new ArrayList<String>();
        multiLabels = new ArrayList<String>();
        typesByLabel = new HashMap<String, List<MetadataType>>();
        wildcardResources = new ArrayList<MetadataResource>();

        // Selections
        addLabel(selectedLabels, "Selected", null);
        addLabel(selectedLabels, "Wildcards", null);
        addLabel(selectedLabels, "Select Multiple", null);

        // Code Components
        addLabel(codeLabels, MetadataType.ApexClass.getInfo().getLabel(), MetadataType.ApexClass);
        addLabel(codeLabels, MetadataType.AuraDefinitionBundle.getInfo().getLabel(),
                MetadataType.AuraDefinitionBundle);
        addLabel(codeLabels, MetadataType.ApexTrigger.getInfo().getLabel(), MetadataType.ApexTrigger);
        addLabel(codeLabels, MetadataType.CustomField.getInfo().getLabel(), MetadataType.CustomField);
        addLabel(codeLabels, MetadataType.CustomLabel.getInfo().getLabel(), MetadataType.CustomLabel);
        addLabel(codeLabels, MetadataType.CustomObject.getInfo().getLabel(), MetadataType.CustomObject);
        addLabel(codeLabels, MetadataType.LightningComponentBundle.getInfo().getLabel(),
                MetadataType.LightningComponentBundle);
        addLabel(codeLabels, MetadataType.ListView.getInfo().getLabel(), MetadataType.ListView);
        addLabel(codeLabels, MetadataType.Layout.getInfo().getLabel(), MetadataType.Layout);
        addLabel(codeLabels, MetadataType.PermissionSet.getInfo().getLabel(), MetadataType.PermissionSet);
        addLabel(codeLabels, MetadataType.Profile.getInfo().getLabel(), MetadataType.Profile);
        addLabel(codeLabels, MetadataType.ApexComponent.getInfo().getLabel(), MetadataType.ApexComponent);
        addLabel(codeLabels, MetadataType.ApexPage.getInfo().getLabel(), MetadataType.ApexPage);

        // Folder Components
        addLabel(folderLabels, MetadataType.DashboardFolder.getInfo().getLabel(), MetadataType.DashboardFolder);
        addLabel(folderLabels, MetadataType.Dashboard.getInfo().getLabel(), MetadataType.Dashboard);
        addLabel(folderLabels, MetadataType.DocumentFolder.getInfo().getLabel(), MetadataType.DocumentFolder);
        addLabel(folderLabels, MetadataType.Document.getInfo().getLabel(), MetadataType.Document);
        addLabel(folderLabels, MetadataType.EmailFolder.getInfo().getLabel(), MetadataType.EmailFolder);
        addLabel(folderLabels, MetadataType.EmailTemplate.getInfo().getLabel(), MetadataType.EmailTemplate);
        addLabel(folderLabels, MetadataType.ReportFolder.getInfo().getLabel(), MetadataType.ReportFolder);
        addLabel(folderLabels, MetadataType.Report.getInfo().getLabel(), MetadataType.Report);

        // Sorting here makes standardLabels alphabetical by effective label, since the loop below
        // adds labels in this order.
        List<MetadataType> allTypes = Arrays.asList(MetadataType.values()).stream()
                .sorted(TypeUtils.compare(type -> type.getInfo().getEffectiveLabel())).collect(Collectors.toList());

        for (MetadataType type : allTypes) {
            // Folder and foldered types are left out here because the folder section above already
            // lists them explicitly.
            if (isSkipped(type) || type.isFolderedType() || type.isFolderType()) {
                continue;
            }

            // An empty parent gets no label or wildcard of its own. Its children are listed
            // unindented in its place.
            if (type.isEmptyParentType()) {
                addChildLabels(allTypes, type, "");
                continue;
            }

            if (type.isSupportsWildcards()) {
                wildcardResources.add(new MetadataResource(type, "*"));
            }

            if (type == MetadataType.Flow) {
                addLabel(standardLabels, "Flow (Process Builder)", type);
            } else {
                addLabel(standardLabels, type.getInfo().getEffectiveLabel(), type);
            }

            // The four-space prefix marks children. The selection panel nests each indented label
            // under the preceding unindented one.
            addChildLabels(allTypes, type, "    ");
        }

        // Sorted by enum name rather than by label, so this order can differ from standardLabels.
        wildcardResources.sort(TypeUtils.compare(wc -> wc.getType().name()));
        allLabels.addAll(selectedLabels);
        // The "----" entries separate the selection, code, standard and folder sections.
        allLabels.add("----");
        allLabels.addAll(codeLabels);
        allLabels.add("----");
        allLabels.addAll(standardLabels);
        allLabels.add("----");
        allLabels.addAll(folderLabels);

        selectableLabels = Dtils.listOf(allLabels);
        selectableLabels.remove("Wildcards");

        multiLabels.add("----");
        multiLabels.add("Select Multiple");
        multiLabels.add("----");
        multiLabels.addAll(codeLabels);
        multiLabels.add("----");
        multiLabels.addAll(standardLabels);
        multiLabels.add("----");
        multiLabels.addAll(folderLabels);
    }

    /**
     * Settings itself stays, while other settings-based types are dropped. Child types are
     * excluded here and enter only through addChildLabels under their parent.
     */
    private boolean isSkipped(MetadataType type) {
        return type.isChild() || type.isDeprecated() || type == MetadataType.ActionOverride
                || type == MetadataType.SearchLayouts || type == MetadataType.SharingRecalculation
                || (type != MetadataType.Settings && type.isSettingsBased());
    }

    /**
     * The prefix is "" for children of an empty parent and four spaces otherwise. Children get
     * wildcard resources the same way top-level types do.
     */
    private void addChildLabels(List<MetadataType> allTypes, MetadataType type, String prefix) {
        for (MetadataType childMdType : type.getChildren()) {
            if (childMdType.isDeprecated() || !allTypes.contains(childMdType)
                    || childMdType == MetadataType.ActionOverride || childMdType == MetadataType.SearchLayouts
                    || childMdType == MetadataType.SharingRecalculation) {
                continue;
            }
            addLabel(standardLabels, prefix + childMdType.getInfo().getEffectiveLabel(), childMdType);
            if (childMdType.isSupportsWildcards()) {
                wildcardResources.add(new MetadataResource(childMdType, "*"));
            }
        }
    }

    /**
     * A repeated trimmed label appends a second list entry, but the map keeps only the type from
     * the last call.
     */
    private void addLabel(List<String> list, String label, MetadataType type) {
        if (skipTypes.contains(type)) {
            return;
        }
        list.add(label);
        typesByLabel.put(label.trim(), Dtils.listOf(type));
    }

    /**
     * Same lazy build as the other getters. The code section is filled in a fixed order, not
     * sorted.
     */
    public List<String> getCodeLabels() {
        if (this.codeLabels == null) {
            this.buildCatalog();
        }
        return codeLabels;
    }
}
