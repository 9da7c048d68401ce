package com.raldefen.realfire.internal.bulkassigner.permsets.model;

/**
 * Whether a cell's user/permission set (or group) pair is assigned.
 */
public enum AssignType {
	assigned, unassigned
}
