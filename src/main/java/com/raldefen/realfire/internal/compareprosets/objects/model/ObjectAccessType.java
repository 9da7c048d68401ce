package com.raldefen.realfire.internal.compareprosets.objects.model;

/**
 * The ObjectPermissions flags: PermissionsCreate, Read, Edit, Delete, ViewAllRecords, ModifyAllRecords.
 */
public enum ObjectAccessType {
	create, read, update, delete, viewall, modifyall
}
