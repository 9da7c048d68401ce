package com.raldefen.realfire.internal.debuglogs;

/**
 * Whose server debug logs the debug logs view lists.
 */
public enum LogScope {
	for_me, for_user, for_all
}
