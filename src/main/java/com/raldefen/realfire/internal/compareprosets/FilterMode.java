package com.raldefen.realfire.internal.compareprosets;

/**
 * Which rows a security grid shows, by change state or by access.
 */
public enum FilterMode {
	all, modified, difference, same, error, noaccess, anyaccess, not_applicable, read, create, edit, delete, viewall,
	modifyall, assigned, unassigned, defaulton, defaultoff, hidden
}
