package com.raldefen.realfire.internal.connection.model.query;

/**
 * A Folder record.
 */
public class FolderRecord extends SfdcRecord {
}
