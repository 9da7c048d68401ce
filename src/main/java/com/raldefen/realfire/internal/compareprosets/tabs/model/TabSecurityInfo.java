package com.raldefen.realfire.internal.compareprosets.tabs.model;

import com.raldefen.realfire.internal.connection.model.query.TabRecord;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The PermissionSetTabSetting rows of some prosets on one connection, with the tabs compared.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TabSecurityInfo {
	private List<TabRecord> entities = new ArrayList<>();
	private List<Proset> prosets = new ArrayList<>();
	private List<TabAssignment> assignments = new ArrayList<>();
}
