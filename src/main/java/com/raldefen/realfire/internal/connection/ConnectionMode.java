package com.raldefen.realfire.internal.connection;

/**
 * The operation an object is picked for; it decides which objects a picker lists.
 */
public enum ConnectionMode {
	export, export_all, insert, update, delete, insert_update, big_objects
}
