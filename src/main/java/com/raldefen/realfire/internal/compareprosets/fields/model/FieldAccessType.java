package com.raldefen.realfire.internal.compareprosets.fields.model;

/**
 * A field's access: none, read or edit (FieldPermissions PermissionsRead/PermissionsEdit).
 */
public enum FieldAccessType {
	none, read, edit
}
