/*
 * Collects the objects that the chosen profiles/permission sets expose through their connections,
 * lets the user pick some of them in a multi-select picker, and passes the pick to a
 * caller-supplied handler. Problems go to a separate error handler. setProfiles stores the list
 * and sets allObjects to null, so the next pickObjects call first loads the union of objects under
 * a progress dialog and then calls itself again to show the picker. The previous pick is kept
 * between calls and shown preselected.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerDialog;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class ObjectSelector {
    /**
     * Null means "not yet loaded for the current profiles"; an empty list means loaded but nothing
     * was found, which pickObjects reports as an error.
     */
    private List<SobjectSummary> allObjects = new ArrayList();
    private List<SobjectSummary> selectedObjects = new ArrayList();
    private List<Proset> profiles = new ArrayList();
    private Consumer<List<SobjectSummary>> selectionHandler;
    private Consumer<String> errorHandler;

    public ObjectSelector(Consumer<List<SobjectSummary>> selectionHandler, Consumer<String> errorHandler) {
        this.selectionHandler = selectionHandler;
        this.errorHandler = errorHandler;
    }

    public ObjectSelector setProfiles(List<Proset> list) {
        this.profiles = list;
        // Dropping the cached list makes the next pickObjects load objects for the new profiles'
        // connections.
        this.allObjects = null;
        return this;
    }

    public void pickObjects() {
        if (this.profiles.isEmpty()) {
            this.errorHandler.accept("Please select one more Profiles/Permsets before selecting Objects");
            return;
        }
        if (this.allObjects == null) {
            // Load the objects first, then show the picker with the loaded list
            Utils.runWithProgress("Refreshing Objects...", IProgressMonitor.UNKNOWN, monitor -> {
                this.loadObjects(monitor);
            });
            // Once loadObjects has assigned a non-null list, this second call takes the else
            // branch and opens the picker.
            this.pickObjects();
        } else {
            if (this.allObjects.isEmpty()) {
                this.errorHandler.accept("There are no Objects whose Fields permissions can be managed. Please select Profile/Permset from other connections.");
                return;
            }
            ObjectPickerOptions objectPickerOptions = new ObjectPickerOptions();
            objectPickerOptions.setAvailableObjects(this.allObjects);
            objectPickerOptions.setSelectedObjects(this.selectedObjects);
            objectPickerOptions.setMultiSelect(true);
            objectPickerOptions.setRequireSelection(true);
            objectPickerOptions.setTitle("Select Objects to manage Security permissions");
            objectPickerOptions.setShowDetails(false);
            ObjectPickerDialog objectPickerDialog = new ObjectPickerDialog(Utils.getModalShell(), null, objectPickerOptions);
            // Only a zero result from open() continues; any other result leaves the previous
            // selection in place and the handler is not called.
            if (!Utils.isZero(objectPickerDialog.open())) {
                return;
            }
            // The stored selection is replaced before the handler runs, so the handler and the
            // next picker see the same list.
            this.selectedObjects = objectPickerDialog.getSelectedObjects();
            this.selectionHandler.accept(this.selectedObjects);
        }
    }

    /**
     * Builds the union of object summaries across all profiles, keyed by name, then sorts it by UI
     * label ignoring case. If two connections both return "Account", only the summary from the
     * earlier profile in the list is kept.
     */
    private void loadObjects(IProgressMonitor monitor) {
        Map<String, SobjectSummary> map = new StringMap<SobjectSummary>();
        for (Proset proset : this.profiles) {
            List<SobjectSummary> list = proset.getConnection().getCompareProSets().getObjectSecurity().getObjectSummaries();
            for (SobjectSummary sobjectSummary : list) {
                // The first summary seen for a name wins; later duplicates are skipped.
                if (map.containsKey(sobjectSummary.getName())) continue;
                map.put(sobjectSummary.getName(), sobjectSummary);
            }
        }
        this.allObjects = map.values().stream().sorted((sobjectSummary, sobjectSummary2) -> Dtils.compareStringsIgnoreCase(sobjectSummary.getUILabel(), sobjectSummary2.getUILabel())).collect(Collectors.toList());
    }
}
