/*
 * Names the three kinds of record change: insert, update and delete.
 */
package com.raldefen.realfire.internal.view.soqlresult;

public enum DmlOperation {
	insert, update, delete
}
