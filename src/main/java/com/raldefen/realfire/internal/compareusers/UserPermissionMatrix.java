package com.raldefen.realfire.internal.compareusers;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.compareprosets.FilterMode;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersBaseAccess;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * {@link UserPermissionMatrix} represents Permission Data as Matrix where each row is a User and each column
 * Item (like Object / Field). UserPermissionMatrix will encapsulate logic to bring filter in columns and rows,
 * applicability of cell and other logics before showing up in the screen.
 */
public class UserPermissionMatrix {

	/**
	 * allUsers and allItems are sorted once. users and items start as these same lists and are
	 * later replaced by filtered copies, so row and column indexes always refer to the filtered
	 * lists.
	 */
	private List<UserRecord> allUsers;
	private List<UserRecord> users; // could be filtered subset
	private List<SecurityItem> allItems;
	private List<SecurityItem> items; // could be filtered subset

	// This map is not filtered.
	private Map<String, AccessEntry> entries = new StringMap();

	private String userFilterText;
	private String itemFilterText;
	private FilterMode itemFilterType;

	private ItemType itemType;

	public UserPermissionMatrix(ItemType itemType, List<UserRecord> users, List<SecurityItem> items,
			List<AccessEntry> entries) {
		super();
		this.itemType = itemType;

		// Users are sorted by name and items by label, so row and column order does not depend on
		// the order of the input lists.
		allUsers = users.stream().sorted(TypeUtils.compare((u) -> u.getName())).collect(Collectors.toList());
		allItems = items.stream()
				.sorted(TypeUtils.compare((i) -> getItemLabel(i)))
				.collect(Collectors.toList());
		// Until a filter is set, the shown lists are the full lists themselves, and getSummary
		// reports plain counts.
		this.users = allUsers;
		this.items = allItems;

		// Map should be unfiltered list, so that it will work in every filter mode, which may need users
		// and profiles not in scope
		for (AccessEntry e : entries) {
			// findEntry looks entries up with buildKey, so AccessEntry.getKey must produce the
			// same connectionId-id-name format. A later entry with the same key replaces an
			// earlier one.
			this.entries.put(e.getKey(), e);
		}

		for (SecurityItem item : this.items) {
			for (UserRecord user : this.users) {
				if (findEntry(user, item) == null)
					continue;
				createEntry(user, item);
			}
		}
	}

	// Builds a blank entry for the user and item; the entry is not stored
	private void createEntry(UserRecord user, SecurityItem item) {
		AccessEntry baseAccess = new AccessEntry(user.getConnection(), user.getId(), item.getName(), null);
		itemType.getDefaultValue();
	}

	public String buildKey(String connectionId, String id, String name) {
		// For example, connection "c1", user "005A" and item "Account" give "c1-005A-Account".
		return connectionId + "-" + id + "-" + name;
	}

	public void setUserFilter(String filter) {
		// A null filter becomes "". matchesUserFilter treats that as no filter, so every user is
		// shown.
		userFilterText = Dtils.firstNotNull(filter, "").toLowerCase();
		users = allUsers.stream().filter((user) -> matchesUserFilter(user)).collect(Collectors.toList());
		// The access-based item modes look at the shown users, so the item filter is applied again.
		if (itemFilterType != null)
			setItemFilter(itemFilterType, itemFilterText);
	}

	private boolean matchesUserFilter(UserRecord user) {
		if (Dtils.isNotBlank(userFilterText) && !user.getUILabel().toLowerCase().contains(userFilterText))
			return false;
		return true;
	}

	public void setItemFilter(FilterMode filterMode, String filterText) {

		// The text is lowercased and trimmed here because matchesItemFilter compares it against
		// lowercased labels.
		itemFilterText = Dtils.emptyIfNull(filterText).toLowerCase().trim();
		itemFilterType = filterMode;
		// Blank text in mode all restores the full list without scanning.
		if (Dtils.isBlank(itemFilterText) && filterMode == FilterMode.all) {
			items = allItems;
			return;
		}

		// The access-based modes only look at the currently filtered users; setUserFilter applies
		// the item filter again.
		items = allItems.stream().filter((i) -> matchesItemFilter(i, itemFilterText, filterMode))
				.collect(Collectors.toList());
	}

	/**
	 * Both indexes refer to the filtered lists. An index out of range fails in List.get.
	 */
	public AccessEntry getEntry(int userRow, int itemCol) {
		SecurityItem item = getItem(itemCol);
		UserRecord user = getUser(userRow);
		return findEntry(user, item);
	}

	// There may be entries for users not in <code>users</code> list
	private AccessEntry findEntry(UserRecord user, SecurityItem item) {
		return entries.get(buildKey(user.getConnection().getId(), user.getId(), getItemName(item)));
	}

	public UserRecord getUser(int row) {
		return users.get(row);
	}

	public SecurityItem getItem(int col) {
		return items.get(col);
	}

	public String getCellText(int row, int col) {
		// If the item does not exist in the user's connection, the cell gets an explanation
		// instead of a value.
		if (!isApplicable(row, col)) {
			UserRecord user = getUser(row);
			SecurityItem item = getItem(col);
			return item.getLabel() + " is not applicable for " + user.getName() + " in connection "
					+ user.getConnection().getName();
		}
		return Dtils.emptyIfNull(getProsetsText(row, col));
	}

	public List<UserRecord> getUsers() {
		return users;
	}

	public List<SecurityItem> getItems() {
		return items;
	}

	public String getSummary() {

		// For example, 12 of 40 items and all 5 users give "Showing 12 of 40 <label> and 5 Users".
		String p = allItems.size() == items.size() ? (items.size() + " " + itemType.getLabel())
				: (items.size() + " of " + allItems.size() + " " + itemType.getLabel());

		String u = allUsers.size() == users.size() ? (users.size() + " Users")
				: (users.size() + " of " + allUsers.size() + " Users");
		return "Showing " + p + " and " + u;
	}

	public ItemType getItemType() {
		return itemType;
	}

	public String getStatusText() {
		return getSummary();
	}

	public String describeUser(UserRecord user) {
		return user.getName() + "\n" + user.getUsername() + "\n" + user.getProfileName() + "\n"
				+ user.getConnection().getName();
	}

	public boolean isApplicable(int row, int col) {
		return isValidItem(getUser(row).getConnection(), getItem(col));
	}

	protected boolean matchesItemFilter(SecurityItem item, String filterText, FilterMode filterMode) {
		boolean match = true;
		if (Dtils.isBlank(filterText)) // no text filter
			match = true;
		else
			// filterText is in lower case
			match = item.getLabel().toLowerCase().contains(filterText);

		// The text match is checked first. A mode only narrows items that already match the text.
		if (match && filterMode != FilterMode.all) {
			switch (filterMode) {
			case same:
				return !hasDistinctValues(item);
			case difference:
				return hasDistinctValues(item);
			case anyaccess:
				return !anyEntryContains(item, "");
			case noaccess:
				return anyEntryContains(item, "");
			case create:
				return anyEntryContains(item, "C");
			case read:
				return anyEntryContains(item, "R");
			case edit:
				return anyEntryContains(item, "U");
			case delete:
				return anyEntryContains(item, "D");
			case viewall:
				return anyEntryContains(item, "V");
			case modifyall:
				return anyEntryContains(item, "M");
			case assigned:
				return anyEntryContains(item, "A");
			case unassigned:
				return !anyEntryContains(item, "A");
			case defaulton:
				return anyEntryContains(item, "O");
			case defaultoff:
				return anyEntryContains(item, "N");
			case hidden:
				// Hidden means that no shown user has "O" or "N" in the access for this item.
				return !(anyEntryContains(item, "O") || anyEntryContains(item, "N"));

			case all:
			default:
				break;
			}
		}

		return match;
	}

	private boolean anyEntryContains(SecurityItem item, String accessString) {

		// Only users in the filtered list count. Users without an entry are skipped.
		for (UserRecord user : users) {
			AccessEntry entry = findEntry(user, item);
			if (entry != null) {
				String val = entry.getAccess();
				// Blank access matches only when the searched string is also blank, and a blank
				// searched string matches only blank access.
				if (Dtils.isBlank(val)) {
					if (Dtils.isBlank(accessString))
						return true;
					continue;
				}
				if (Dtils.isNotBlank(accessString) && val.contains(accessString)) {
					return true;
				}
			}
		}
		return false;
	}

	// Returns true when the item's access is not the same for all shown users
	boolean hasDistinctValues(SecurityItem item) {

		Map<String, Boolean> distinctValues = new HashMap();
		for (UserRecord user : users) {
			AccessEntry entry = findEntry(user, item);
			if (entry == null) {
				// A user with no entry counts as the value "X". So one user without an entry and
				// one user with an entry count as different.
				distinctValues.put("X", true);
				continue;
			}

			distinctValues.put(entry.getAccess(), true);
		}
		// An empty user list, or one where every shown user has the same value, gives false.
		if (distinctValues.size() > 1) {
			return true;
		}
		return false;
	}

	protected String getItemLabel(SecurityItem item) {
		return item.getLabel();
	}

	protected String getItemName(SecurityItem item) {
		return item.getName();
	}

	protected boolean isValidItem(SalesforceConnection connection, SecurityItem item) {
		switch (itemType) {

		case objects:
			return connection.isValidObject(item.getName());

		case fields:
			// Field items are named "Object.Field". For example, "Account.Name" looks up Account
			// and then checks Name. An unknown object makes the item not applicable.
			SobjectDetails sType = connection.getObjectDetails(StringUtils.substringBefore(item.getName(), "."));
			if (sType == null)
				return false;
			return sType.isValidField(StringUtils.substringAfter(item.getName(), "."));

		case details:
			// Details items are checked as fields of the User object.
			SobjectDetails user = connection.getObjectDetails("User");
			return user.isValidField(item.getName());

		case ApexClass:
		case ApexPage:
		case ConnectedApplication:
		case CustomPermission:
		case ExternalDataSource:
		case ExternalSocialAccount:
		case NamedCredential:
		case Network:

			if (connection.getAsyncManager().findSetupEntity(
					itemType.getSetupEntityType(), item.getName(), new NullProgressMonitor()) != null)
				return true;
			return false;

		case Tabs:
			if (connection.getAsyncManager().findTab(item.getName()) != null)
				return true;
			return false;

		case SystemPerms:
			return connection.getConnectionMetadata().getSystemPermissions().contains(item.getName());

		default:
			break;

		}

		// Item types not handled above are always applicable.
		return true;
	}

	/**
	 * Returns the value of the entry at the given cell, or null if there is no entry.
	 */
	public Object getValue(int row, int col) {
		AccessEntry entry = getEntry(row, col);
		return entry == null ? null : entry.getValue();
	}

	// Returns the prosets text of the cell's access value, or null if there is none
	public String getProsetsText(int row, int col) {
		AccessEntry e = getEntry(row, col);
		if (e == null)
			return null;

		Object val = e.getValue();
		UserRecord user = getUser(row);

		// special case for BasePermissions
		if (val instanceof CompareUsersBaseAccess) {
			return ((CompareUsersBaseAccess) val)
					.getProsetsString(user.getConnection().getConnectionMetadata().getProfileProsets()
							.get(user.getProfileId()));
		}
		return null;

	}
}
