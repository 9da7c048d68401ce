package com.raldefen.realfire.internal.ui;

/**
 * A result grid that holds resources until disposed.
 */
public interface Datagrid {

	void dispose();

}
