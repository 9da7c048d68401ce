package com.raldefen.realfire.internal.compareprosets.objects.model;

import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The ObjectPermissions rows of some prosets on one connection, with the objects compared.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ObjectSecurityInfo {
	private List<ObjectPermission> permissions = new ArrayList<>();
	private List<Proset> prosets = new ArrayList<>();
	private List<SobjectSummary> objects = new ArrayList<>();
}
