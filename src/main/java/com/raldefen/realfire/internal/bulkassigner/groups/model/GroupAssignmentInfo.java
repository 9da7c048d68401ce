package com.raldefen.realfire.internal.bulkassigner.groups.model;

import com.raldefen.realfire.internal.connection.model.query.GroupRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The groups of a group set and the GroupMember rows (GroupId, UserOrGroupId) of the chosen users.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GroupAssignmentInfo {
	private List<GroupRecord> groups = new ArrayList<>();
	private List<SfdcRecord> assignments = new ArrayList<>();
}
