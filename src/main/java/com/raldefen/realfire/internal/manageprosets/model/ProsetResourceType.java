package com.raldefen.realfire.internal.manageprosets.model;

import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;

/**
 * The kinds of resource a profile/permset grants access to. Those granted through
 * SetupEntityAccess name their setup entity type.
 */
public enum ProsetResourceType {
	Object(null), Field(null), SystemPerm(null), TabSet(SetupEntityType.TabSet),
	ApexClass(SetupEntityType.ApexClass), ApexPage(SetupEntityType.ApexPage),
	CustomPermission(SetupEntityType.CustomPermission), ConnectedApplication(SetupEntityType.ConnectedApplication),
	NamedCredential(SetupEntityType.NamedCredential), ExternalDataSource(SetupEntityType.ExternalDataSource),
	Network(SetupEntityType.Network);

	private final SetupEntityType setupEntity;

	ProsetResourceType(SetupEntityType setupEntity) {
		this.setupEntity = setupEntity;
	}

	public SetupEntityType getSetupEntity() {
		return setupEntity;
	}
}
