package com.raldefen.realfire.internal.bulkassigner.groups.model;

import com.raldefen.common.core.utils.Dtils;

import java.util.List;

/**
 * A kind of Group whose memberships are assigned together, by its Group.Type value.
 */
public class GroupSet {
	private final String label;
	private final String groupType;

	public GroupSet(String label, String groupType) {
		this.label = label;
		this.groupType = groupType;
	}

	public static List<GroupSet> getStandardGroupSets() {
		return Dtils.listOf(new GroupSet("Public Groups", "Regular"), new GroupSet("Queues", "Queue"));
	}

	public String getLabel() {
		return label;
	}

	public String getGroupType() {
		return groupType;
	}
}
