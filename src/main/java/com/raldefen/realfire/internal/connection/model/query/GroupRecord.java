package com.raldefen.realfire.internal.connection.model.query;

/**
 * A Group record (public group or queue).
 */
public class GroupRecord extends SfdcRecord {
}
