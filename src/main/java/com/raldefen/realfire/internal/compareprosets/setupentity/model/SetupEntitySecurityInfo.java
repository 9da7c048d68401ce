package com.raldefen.realfire.internal.compareprosets.setupentity.model;

import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntity;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The SetupEntityAccess rows of one entity type for some prosets on one connection.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SetupEntitySecurityInfo {
	private List<SetupEntity> entities = new ArrayList<>();
	private List<Proset> prosets = new ArrayList<>();
	private List<SetupEntityAssignment> assignments = new ArrayList<>();
}
