package com.raldefen.realfire.internal.connection.model;

import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Permission sets (or permission set licenses) and the current assignments of the chosen users.
 */
@Accessors(chain = true)
@Getter
@Setter
public class PermAssignmentInfo {

	private List<SfdcRecord> permSets = new ArrayList<>();
	private List<SfdcRecord> assignments = new ArrayList<>();
}
