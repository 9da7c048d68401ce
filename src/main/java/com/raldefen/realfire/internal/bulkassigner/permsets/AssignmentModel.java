/*
 * Tracks which users hold which permission sets (or licenses) as a grid, where a column is a set
 * and a row is a user, and keeps unsaved edits per cell. Each cell is keyed as "userId-setId" in
 * the stored assignments, edits and errors maps. A save runs in three steps: beforeSave turns the
 * edits into pending records, the caller saves the list from getChanges, and afterSave folds the
 * outcome of each record back into assignments, edits and errors. The filter methods replace the
 * shown users and sets, so col and row always index the filtered lists.
 */
package com.raldefen.realfire.internal.bulkassigner.permsets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Permission set (or permission set license) assignments of users: columns index the shown sets,
 * rows the shown users. Edits are kept per cell until saved.
 */
public class AssignmentModel {
	private ProsetType prosetType;
	private List<UserRecord> allUsers;
	private List<SfdcRecord> allProsets;
	private List<UserRecord> users;
	private List<SfdcRecord> prosets;
	/**
	 * Assignment records currently stored, keyed by user and set id. A cell counts as assigned
	 * exactly when its key is present here.
	 */
	private Map<String, SfdcRecord> assignments = new HashMap<>();
	/**
	 * Holds only cells whose wanted type differs from the stored state; setAssignType removes an
	 * edit that returns to that state.
	 */
	private Map<String, AssignType> edits = new HashMap<>();
	private Map<String, List<String>> errors = new HashMap<>();
	/**
	 * Records built by beforeSave for the current save, keyed like the cells; afterSave reads them
	 * and then clears the map.
	 */
	private Map<String, SfdcRecord> pending = new HashMap<>();

	public AssignmentModel(ProsetType prosetType, List<UserRecord> users, List<SfdcRecord> prosets,
			List<SfdcRecord> assignments) {
		this.prosetType = prosetType;
		this.allUsers = this.users = users;
		this.allProsets = this.prosets = prosets;
		// If two records share a user and set, the later one replaces the earlier in the map.
		for (SfdcRecord r : assignments)
			this.assignments.put(key(r.getString("AssigneeId"), r.getString(getSetField())), r);
	}

	/**
	 * The assignment field naming the permission set or the permission set license.
	 */
	public String getSetField() {
		return prosetType.isPermset() ? "PermissionSetId" : "PermissionSetLicenseId";
	}

	public ProsetType getProsetType() {
		return prosetType;
	}

	private String key(String userId, String setId) {
		// For example, user "u1" and set "s9" give "u1-s9"; beforeSave splits the key on the
		// hyphen to get both ids back.
		return userId + "-" + setId;
	}

	private String key(int col, int row) {
		// The indexes refer to the filtered lists, so after a filter change the same col and row
		// can name another user/set pair.
		return key(users.get(row).getId(), prosets.get(col).getId());
	}

	public void filterUsers(String text) {
		String f = Dtils.emptyIfNull(text).trim().toLowerCase();
		// A null or blank filter keeps every user; otherwise the match is a case-insensitive
		// substring test on the UI label, so "  ADM " becomes "adm" and matches "Admin User".
		users = allUsers.stream().filter(u -> f.isEmpty() || Dtils.emptyIfNull(u.getUILabel()).toLowerCase().contains(f))
				.collect(Collectors.toList());
	}

	public void filterProsets(String text) {
		String f = Dtils.emptyIfNull(text).trim().toLowerCase();
		prosets = allProsets.stream().filter(p -> f.isEmpty() || getLabel(p).toLowerCase().contains(f))
				.collect(Collectors.toList());
	}

	public String getLabel(SfdcRecord proset) {
		return Dtils.emptyIfNull(prosetType.isPermset() ? proset.getString("Label") : proset.getString("MasterLabel"));
	}

	public List<UserRecord> getUsers() {
		return users;
	}

	public List<SfdcRecord> getProsets() {
		return prosets;
	}

	/**
	 * A permission set tied to a user license applies only to users of that license.
	 */
	public boolean isApplicable(int col, int row) {
		if (!prosetType.isPermset())
			return true;
		// A blank license on either the set or the user counts as a match, so the pair stays
		// editable.
		String license = prosets.get(col).getParentValueString("License.Name");
		String userLicense = users.get(row).getLicense();
		return Dtils.isBlank(license) || Dtils.isBlank(userLicense) || license.equals(userLicense);
	}

	private AssignType initialType(String key) {
		return assignments.containsKey(key) ? AssignType.assigned : AssignType.unassigned;
	}

	public AssignType getAssignType(int col, int row) {
		String key = key(col, row);
		// An edit wins over the stored state; a cell with no edit shows assigned only if a stored
		// assignment exists.
		return edits.getOrDefault(key, initialType(key));
	}

	public void setAssignType(int col, int row, AssignType type) {
		// Cells that are not applicable take no edits, so they never show as changed.
		if (!isApplicable(col, row))
			return;
		String key = key(col, row);
		// Setting a cell back to its stored state drops the edit, so hasChanges turns false once
		// every cell has been reverted.
		if (type == initialType(key))
			edits.remove(key);
		else
			edits.put(key, type);
	}

	public boolean isChanged(int col, int row) {
		return edits.containsKey(key(col, row));
	}

	public void resetCell(int col, int row) {
		String key = key(col, row);
		edits.remove(key);
		errors.remove(key);
	}

	public boolean hasChanges() {
		return !edits.isEmpty();
	}

	public boolean hasError(int col, int row) {
		return errors.containsKey(key(col, row));
	}

	public List<String> getErrors(int col, int row) {
		// A cell without errors gets a new empty list, which is not stored in the map.
		return errors.getOrDefault(key(col, row), new ArrayList<>());
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	public String getCellText(int col, int row) {
		if (!isApplicable(col, row))
			return getLabel(prosets.get(col)) + " is not available for the license of " + users.get(row).getName();
		// Null means no tooltip text: the cell is applicable and has no error.
		return hasError(col, row) ? String.join("\n", getErrors(col, row)) : null;
	}

	/**
	 * Builds the records to save: current assignments marked deleted for removed cells, new
	 * assignments without Id for added ones.
	 */
	public void beforeSave() {
		// Errors from the previous save are dropped first, because they are rebuilt from this
		// save's outcome.
		errors.clear();
		pending.clear();
		edits.forEach((key, type) -> {
			SfdcRecord r = assignments.get(key);
			// Only edits that differ from what is stored produce a record: unassigning deletes the
			// stored record, and assigning a pair with no record creates a new one.
			if (type == AssignType.unassigned && r != null) {
				// The errors from an earlier failed save are cleared, so isErrored in afterSave
				// reflects only this save.
				r.clearErrors();
				r.setDeleted(true);
				pending.put(key, r);
			} else if (type == AssignType.assigned && r == null) {
				// ids[0] is the user id and ids[1] is the set id, in the order key(String, String)
				// joins them.
				String[] ids = key.split("-");
				pending.put(key, new SfdcRecord().setNew(true).setField("AssigneeId", ids[0]).setField(getSetField(), ids[1]));
			}
		});
	}

	public List<SfdcRecord> getChanges() {
		return new ArrayList<>(pending.values());
	}

	/**
	 * Saved cells take their new state; failed ones keep their edit and the record's errors.
	 */
	public void afterSave() {
		pending.forEach((key, r) -> {
			// A failed record keeps its edit, so the cell stays changed. Its deleted flag is reset
			// so the stored assignment is kept as is, and its errors are copied for the cell.
			if (r.isErrored()) {
				r.setDeleted(false);
				errors.put(key, new ArrayList<>(r.getErrors()));
				return;
			}
			// On success, a deleted record leaves the map and a created record becomes the stored
			// assignment, so a later unassign can delete it.
			if (r.isDeleted())
				assignments.remove(key);
			else
				assignments.put(key, r);
			edits.remove(key);
		});
		// Cleared so that a later afterSave without a new beforeSave changes nothing.
		pending.clear();
	}
}
