/*
 * Keeps a grid of permission assignments for the permission-comparison view: rows are profiles or
 * permission sets (prosets), columns are permission fields, and each cell is a
 * PermissionsAssignment found by a connection-proset-field key. The constructor loads the
 * assignments and records each one's current value as its initial value. Text and mode filters
 * then narrow the visible rows and columns. Edits, reverts and copies change the enabled flags,
 * while the change queries compare those flags with the recorded initial values. After a save,
 * commitInitialValues makes the current values the new baseline.
 */
package com.raldefen.realfire.internal.compareprosets.permissions;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.common.TextFilter;
import com.raldefen.realfire.internal.compareprosets.FilterMode;
import com.raldefen.realfire.internal.compareprosets.permissions.model.GlobalPermissionsAccessInfo;
import com.raldefen.realfire.internal.compareprosets.permissions.model.PermissionsAssignment;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ProsetPermissionsMatrix {
    /**
     * Every cell is looked up by buildKey, so entries added by the constructor must produce the
     * same key as assignmentKey for later lookups to find them.
     */
    private Map<String,PermissionsAssignment> assignmentsByKey = Dtils.newMapIgnoreCase();
    private List<Proset> allProsets;
    private List<Proset> visibleProsets;

    private List<SobjectField> allFields;
    private List<SobjectField> visibleFields;
    private GlobalPermissionsAccessInfo accessInfo;
    private FilterMode accessFilterMode;
    protected TextFilter fieldTextFilter = new TextFilter(true);
    protected TextFilter prosetTextFilter = new TextFilter(true);

    public ProsetPermissionsMatrix(GlobalPermissionsAccessInfo accessInfo) {
        this.accessInfo = accessInfo;
        // Columns are sorted by UI label once here, and every filtered column list keeps this
        // order because it is streamed from allFields.
        allFields = Dtils.listOf(accessInfo.getPermissionFieldsMap().values());
        Collections.sort(allFields, TypeUtils.compare(SobjectField::getUILabel));
        visibleFields = allFields;

        allProsets = accessInfo.getProsets();
        visibleProsets = allProsets;

        for (PermissionsAssignment assignment : accessInfo.getAssignments()) {
            String key = buildKey(assignment.getConnection().getId(), assignment.getProsetId(), assignment.getField());
            assignmentsByKey.put(key, assignment);
            // Taking the loaded value as the baseline means a freshly built matrix shows no change
            // until a cell is edited.
            assignment.setInitialValue(assignment.isEnabled());
        }
    }
    /**
     * Rows are matched on the full display label, so the filter text can hit the label, the
     * Profile/Permset tag, the license or the connection name.
     */
    public void setProsetFilter(String text) {

        prosetTextFilter.setText(text);
        if (Dtils.isBlank(text))
            visibleProsets = allProsets;
        else
            visibleProsets = allProsets.stream().filter(p -> matchesProsetFilter(getProsetDisplayLabel(p))).collect(Collectors.toList());
    }
    protected boolean matchesProsetFilter(String text) {
        return prosetTextFilter.matches(text);
    }

    /**
     * The visible columns are computed against the rows visible at this moment, so a later
     * setProsetFilter call does not re-filter columns until this is called again.
     */
    public void applyFieldFilter(FilterMode mode, String text) {
        // Blank text with mode all restores every column and leaves the stored mode and text
        // untouched, since matchesFieldFilter is not called on this path.
        if ( Dtils.isBlank(text) && mode == FilterMode.all )
            visibleFields = allFields;
        else {
            fieldTextFilter.setText(text);
            accessFilterMode = mode;
            visibleFields = allFields.stream().filter(this::matchesFieldFilter).collect(Collectors.toList());
        }
    }
    private boolean matchesFieldFilter(SobjectField field) {
        boolean matches = fieldTextFilter.matches(field.getUILabel());
        // The text match is checked first, and a field that fails it is hidden whatever the access
        // mode.
        if ( !matches  || accessFilterMode == FilterMode.all  )
            return matches;
        switch ( accessFilterMode) {
            case modified:
                // Despite its name, isApplicableToAnyProset goes through isEnabledFor, so modified
                // mode keeps fields whose value differs from the initial value in at least one
                // visible row.
                return isApplicableToAnyProset(field);
            case difference:
                return isMixedField(field);
            case same:
                return ! isMixedField(field);
            case error:
                return hasErroredAssignment(field);
            case assigned:
                return isEnabledForAnyProset(field);
            case unassigned:
                return ! isEnabledForAnyProset(field);
        }
        return true;
    }
    // Every visible proset the field applies to is looked at
    private boolean isEnabledForAnyProset(SobjectField field) {
        for( Proset proset : visibleProsets) {
            if ( isFieldApplicable(proset, field) ) {
                // Looking up a cell here adds an entry to assignmentsByKey when none exists, so
                // filtering can grow the map.
                PermissionsAssignment assignment = getOrCreateAssignment(proset, field );
                if ( assignment.isEnabled() )
                    return true;
            }
        }
        return false;
    }
    private boolean isApplicableToAnyProset(SobjectField field) {
        for( Proset proset : visibleProsets)
            if ( isEnabledFor(proset, field) )
                return true;
        return false;
    }
    private boolean hasErroredAssignment(SobjectField field) {
        for( Proset proset : visibleProsets) {
            // Unlike the other scans, this one does not check applicability, so it can create
            // entries for cells that do not apply.
            PermissionsAssignment assignment = getOrCreateAssignment(proset, field );
            if ( assignment != null && assignment.isErrored() )
                return true;
        }
        return false;
    }
    public boolean isFieldMixed(int column) {
        return isMixedField(getVisibleField(column));
    }
    public SobjectField getVisibleField(int column) {
        return visibleFields.get(column);
    }

    public boolean isMixedField(SobjectField field) {
        // The map only records which of the two states appeared, so a size of 2 means both states
        // were seen. For example, three applicable rows with two enabled and one not give keys A
        // and U, which returns true. If no row applies, the map stays empty and the result is
        // false.
        Map<String,Boolean> values = new HashMap<>();
        for( Proset proset : visibleProsets) {
            if ( isFieldApplicable(proset, field)) {
                if (getOrCreateAssignment(proset, field).isEnabled())
                    values.put( "A", true);
                else
                    values.put("U",true);
            }
        }
        if ( values.size() > 1) return true; // both A and U;
        return false;
    }

    public AssignType getAssignType(int row, int column) {
        SobjectField field = getVisibleField(column);
        return assignTypeOf(visibleProsets.get(row), field);
    }
    // Creates the assignment object if it does not exist yet
    private AssignType assignTypeOf(Proset proset, SobjectField field) {
        return getOrCreateAssignment(proset, field).isEnabled() ? AssignType.assigned : AssignType.unassigned;
    }

    private PermissionsAssignment getOrCreateAssignment(Proset proset, SobjectField field) {
        String key = assignmentKey(proset, field);
        PermissionsAssignment assignment = assignmentsByKey.get(key);
        if ( assignment == null) {
            // A missing cell starts disabled, takes the proset's connection and is stored right
            // away, so later lookups return this same object.
            assignment = new PermissionsAssignment(proset.getType(), proset.getId(), field.getName(), false).setConnection(proset.getConnection());
            assignmentsByKey.put(key, assignment);
        }
        return assignment;
    }
    private String assignmentKey(Proset proset, SobjectField field) {
        return buildKey(proset.getConnectionId(), proset.getId(), field.getName());
    }
    private String buildKey(String connectionId, String prosetId, String field) {
        // For example, connection c1, proset p9 and field Edit give the key c1-p9-Edit.
        return connectionId + "-" + prosetId + "-" + field;
    }

    public void setAssignType(int row, int column, AssignType type) {
        if( ! isApplicableAt(row, column) )
            return;
        applyAssignType(visibleProsets.get(row), getVisibleField(column), type);
    }
    private void applyAssignType(Proset proset, SobjectField field, AssignType type)  {
        // Only custom prosets can be edited, so setAssignType and copyAssignments both silently
        // skip standard rows.
        if ( ! proset.isCustom() )
            return; //can not change standard profile

        PermissionsAssignment assignment = getOrCreateAssignment(proset, field);
        assignment.setEnabled( type == AssignType.assigned );
        if ( assignment != null )
            assignment.clearErrors();
    }
    /**
     * This reports whether the cell changed, not whether it is enabled, because it goes through
     * isEnabledFor.
     */
    public boolean isAssigned(int row, int column) {
        return isEnabledFor(visibleProsets.get(row), getVisibleField(column));
    }
    // True when the current value differs from the initial value
    public boolean isEnabledFor(Proset proset, SobjectField field) {
        String key = assignmentKey(proset, field);
        return isChangedKey(key);
    }
    private boolean isChangedKey(String key) {
        PermissionsAssignment assignment = assignmentsByKey.get(key);
        if ( assignment == null )
            return false;
        // XOR is true exactly when the current and initial values differ, in either direction.
        return  assignment.isEnabled() ^ assignment.isInitialValue();
    }

    public String getErrorMessage(int row, int column) {
        if( ! isApplicableAt(row, column) ) {
            // Cells that do not apply get a readable message built from the field label, the
            // proset type and label, and the connection name.
            Proset proset = getProset(row);
            return getVisibleField(column).getUILabel() + " is not applicable for " + proset.getType().getLabel() + " " + proset.getLabel() + " in connection " + proset.getConnection().getName();
        }

        PermissionsAssignment assignment = getAssignment(row, column);
        if ( assignment == null )
            return null;
        // When there are errors, the list's toString text is returned, and null means the cell has
        // nothing to report.
        if ( ! assignment.getErrors().isEmpty())
            return assignment.getErrors().toString();

        isAssigned(row, column);
        return null;
    }
    private PermissionsAssignment getAssignment(int row, int column) {
        SobjectField field = getVisibleField(column);
        return getOrCreateAssignment(visibleProsets.get(row), field);
    }
    /**
     * The boxed row and column are unboxed by isApplicableAt, so a null argument throws before
     * anything is changed.
     */
    public void revertAssignment(Integer row, Integer column) {
        if ( ! isApplicableAt(row, column) )
            return;

        SobjectField field = visibleFields.get(column);
        PermissionsAssignment assignment = getOrCreateAssignment(visibleProsets.get(row), field);
        // Resetting to the initial value removes the cell from hasChanges and
        // getUpdatedAssignments only if isUpdated also compares with that value.
        assignment.setEnabled(assignment.isInitialValue());
        assignment.clearErrors();
    }

    public boolean hasChanges() {
        // The scan covers every stored key, including cells that are hidden by the current
        // filters.
        for (String key : assignmentsByKey.keySet())
            if ( isChangedKey(key) )
                return true;
        return false;
    }
    public void clearAllErrors() {
        for (PermissionsAssignment assignment : assignmentsByKey.values() ) {
            assignment.clearErrors();
        }
    }
    public void commitInitialValues() {
        for (PermissionsAssignment assignment : Dtils.listOf(assignmentsByKey.values()) ) {
            // An errored assignment keeps its old baseline, so it still counts as changed and can
            // be saved again.
            if ( ! assignment.isErrored() )
                assignment.setInitialValue(assignment.isEnabled());
        }
    }

    public List<Proset> getVisibleProsets() {
        return visibleProsets;
    }

    public List<SobjectField> getVisibleFields() {
        return visibleFields;
    }

    public boolean isCustomAt(int row, int column) {
        return visibleProsets.get(row).isCustom();
    }

    public boolean hasErrorsAt(int row, int column) {
        // Negative indexes, such as a table with no selected cell, return false instead of failing
        // the list lookup.
        if (column < 0 || row < 0)
            return false;
         PermissionsAssignment assignment = getOrCreateAssignment(visibleProsets.get(row), getVisibleField(column) );
         if ( assignment != null && ! assignment.getErrors().isEmpty())
             return true;
         return false;
    }
    public boolean hasAnyErrors() {
        return assignmentsByKey.values().stream().filter(assignment -> ! assignment.getErrors().isEmpty()).findFirst().isPresent();
    }

    public List<String> getErrors(int row, int column) {
        PermissionsAssignment assignment = getAssignment(row, column);
        // getAssignment always yields an object, so this returns the cell's own error list.
        return assignment == null ? new ArrayList<>() : assignment.getErrors();
    }

    public boolean isApplicableAt(int row, int column) {
        return isFieldApplicable(visibleProsets.get(row), getVisibleField(column));
    }
    public boolean isFieldApplicable(Proset proset, SobjectField field) {
        return accessInfo.isFieldApplicable(proset, field);
    }

    public List<PermissionsAssignment> getUpdatedAssignments() {
        // This relies on PermissionsAssignment.isUpdated rather than isChangedKey, so the two
        // notions of change must agree.
        return assignmentsByKey.values().stream().filter(assignment -> assignment.isUpdated()).collect(Collectors.toList());
    }
    public String getShowingSummary() {
        // For example, 30 of 120 fields visible with all 8 prosets shown gives "Showing 30 of 120
        // Permissions and 8 Profiles/Permsets".
        String visibleFieldsSummary = allFields.size() == visibleFields.size() ?
                visibleFields.size() + " Permissions" : visibleFields.size() + " of " + allFields.size() + " Permissions";
        String visibleProsetsSummary = allProsets.size() == visibleProsets.size() ?
                visibleProsets.size() + " Profiles/Permsets" : visibleProsets.size() + " of " + allProsets.size() + " Profiles/Permsets";
        return "Showing " + visibleFieldsSummary + " and " +   visibleProsetsSummary;
    }

    public String getProsetDisplayLabel(Proset proset) {
        String prosetLabel = Dtils.urlDecode(proset.getLabel());
        // The profile labeled Admin is shown as System Administrator, but filtering uses this
        // display text, not the raw label.
        if ( proset.isProfile() && prosetLabel.equals("Admin") )
            prosetLabel = "System Administrator";
        // For example, non-custom permset Sales with no license in connection Prod gives
        // "Sales\n(Permset*) \n Prod", where the asterisk marks a standard proset. The trim only
        // strips the ends.
        return (prosetLabel + "\n" + "(" +
                ( proset.isProfile() ? "Profile" : "Permset") + ( ! proset.isCustom() ? "*": "" ) +
                ( Dtils.isBlank(proset.getLicense()) ? "" : " - " + proset.getLicense()) +
                ") \n " +
                proset.getConnection().getName()
                ).trim();
    }

    public Proset getProset(int row) {
        return visibleProsets.get(row);
    }

    public void copyAssignmentsToOthers(int row, List<Integer> columns) {
        Proset proset = getProset(row);

        // Targets are the other visible rows, matched by proset id, so rows hidden by the proset
        // filter are never touched.
        copyAssignments(columns, proset,
                visibleProsets.stream().filter(p -> !p.getId().equals(proset.getId())).collect(Collectors.toList()) );
    }

    public void copyAssignments(List<Integer> columns, Proset fromProset, List<Proset> toProsets) {
        for (Proset toProset : toProsets) {
            // Each target receives the source cell's current assigned or unassigned state per
            // column. Only customness is checked here, not whether the field applies to the
            // target.
            for (Integer fromColumn : columns)
                applyAssignType(toProset, getVisibleField(fromColumn), assignTypeOf(fromProset, getVisibleField(fromColumn)));
        }
    }
}
