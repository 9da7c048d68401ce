package com.raldefen.realfire.internal.compareprosets.fields.model;

import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The FieldPermissions rows of some prosets on one connection, with the fields compared.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FieldSecurityInfo {
	private List<FieldPermission> permissions = new ArrayList<>();
	private List<Proset> prosets = new ArrayList<>();
	private List<SecurityField> fields = new ArrayList<>();
}
