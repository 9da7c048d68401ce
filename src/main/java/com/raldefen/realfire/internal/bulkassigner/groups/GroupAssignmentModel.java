/*
 * Holds the user-by-group membership grid: cells are addressed by column (group) and row (user)
 * within the filtered lists, but stored under user id and group id keys, so filtering never loses
 * an edit. Edits sit beside the loaded memberships. Around a save, getChanges turns the edits into
 * GroupMember records, prepareSave clears earlier errors, and completeSave folds the results back,
 * so the three are meant to be called in that order.
 */
package com.raldefen.realfire.internal.bulkassigner.groups;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.connection.model.query.GroupRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.usersmgmt.UserSearchCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Group memberships of users: columns index the shown groups, rows the shown users. Edits are kept
 * per cell until saved as GroupMember records.
 */
public class GroupAssignmentModel {
	private List<UserRecord> allUsers;
	private List<GroupRecord> allGroups;
	private List<UserRecord> users;
	private List<GroupRecord> groups;
	// GroupMember rows by user id + group id, as loaded or last saved
	private Map<String, SfdcRecord> members = new HashMap<>();
	/**
	 * Holds only cells whose wanted state differs from the loaded one; setting a cell back to its
	 * loaded state removes its entry.
	 */
	private Map<String, AssignType> edits = new HashMap<>();
	/**
	 * Save error messages by cell key, filled by completeSave and cleared by prepareSave or
	 * revert.
	 */
	private Map<String, List<String>> errors = new HashMap<>();
	/**
	 * Records built by the last getChanges, by cell key, waiting for completeSave.
	 */
	private Map<String, SfdcRecord> pending = new HashMap<>();

	public GroupAssignmentModel(List<UserRecord> users, List<GroupRecord> groups, List<SfdcRecord> assignments) {
		// The full and shown lists start as the same list until a search or filter is set.
		this.allUsers = this.users = users;
		this.allGroups = this.groups = groups;
		for (SfdcRecord r : assignments)
			members.put(key(r.getString("UserOrGroupId"), r.getString("GroupId")), r);
	}

	private String key(String userId, String groupId) {
		// The two ids are joined with a dash, and getChanges splits on that dash to rebuild them.
		return userId + "-" + groupId;
	}

	private String key(int col, int row) {
		return key(users.get(row).getId(), groups.get(col).getId());
	}

	public void setUserSearch(UserSearchCriteria search) {
		// Filters from the full list, so each new search replaces the previous one rather than
		// narrowing it.
		users = allUsers.stream().filter(search::matches).collect(Collectors.toList());
	}

	public void setGroupFilter(String text) {
		String f = Dtils.emptyIfNull(text).trim().toLowerCase();
		// Case-insensitive substring match on the group name; a null or blank filter shows every
		// group.
		groups = allGroups.stream().filter(g -> f.isEmpty() || Dtils.emptyIfNull(g.getName()).toLowerCase().contains(f))
				.collect(Collectors.toList());
	}

	public List<UserRecord> getUsers() {
		return users;
	}

	public List<GroupRecord> getGroups() {
		return groups;
	}

	private AssignType initialType(String key) {
		return members.containsKey(key) ? AssignType.assigned : AssignType.unassigned;
	}

	public AssignType getAssignType(int col, int row) {
		String key = key(col, row);
		// An edit wins over the loaded state; for example, a loaded member set to unassigned reads
		// as unassigned until it is reverted or saved.
		return edits.getOrDefault(key, initialType(key));
	}

	public void setAssignType(int col, int row, AssignType type) {
		String key = key(col, row);
		if (type == initialType(key))
			edits.remove(key);
		else
			edits.put(key, type);
	}

	public boolean isChanged(int col, int row) {
		return edits.containsKey(key(col, row));
	}

	public void revert(int col, int row) {
		String key = key(col, row);
		edits.remove(key);
		errors.remove(key);
	}

	public boolean hasChanges() {
		return !edits.isEmpty();
	}

	public boolean hasErrors(int col, int row) {
		return errors.containsKey(key(col, row));
	}

	public List<String> getErrors(int col, int row) {
		return errors.getOrDefault(key(col, row), new ArrayList<>());
	}

	public String getNote(int col, int row) {
		return hasErrors(col, row) ? String.join("\n", getErrors(col, row)) : null;
	}

	/**
	 * GroupMember records to save: loaded members marked deleted for removed memberships, new
	 * records without Id for added ones.
	 */
	public List<SfdcRecord> getChanges() {
		pending.clear();
		edits.forEach((key, type) -> {
			SfdcRecord member = members.get(key);
			// A loaded member to remove is marked deleted and reused, and a missing membership to
			// add becomes a new record built from the key's ids.
			if (type == AssignType.unassigned && member != null) {
				member.setDeleted(true);
				pending.put(key, member);
			} else if (type == AssignType.assigned && member == null) {
				String[] ids = key.split("-");
				pending.put(key, new SfdcRecord().setNew(true).setField("UserOrGroupId", ids[0]).setField("GroupId", ids[1]));
			}
		});
		return new ArrayList<>(pending.values());
	}

	public void prepareSave() {
		errors.clear();
		pending.values().forEach(SfdcRecord::clearErrors);
	}

	/**
	 * Saved cells take their new state; failed ones keep their edit and the record's errors.
	 */
	public void completeSave() {
		pending.forEach((key, r) -> {
			if (r.isErrored()) {
				// A failed delete is unmarked, and its edit stays, so the cell still shows as
				// changed and can be saved again.
				r.setDeleted(false);
				errors.put(key, new ArrayList<>(r.getErrors()));
				return;
			}
			if (r.isDeleted())
				members.remove(key);
			else
				members.put(key, r);
			// Dropping the edit makes the saved state the new baseline that initialType reports.
			edits.remove(key);
		});
		pending.clear();
	}

	public boolean hasSaveErrors() {
		return !errors.isEmpty();
	}
}
