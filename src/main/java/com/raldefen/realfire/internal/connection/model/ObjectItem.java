package com.raldefen.realfire.internal.connection.model;

import com.raldefen.common.sfdc.model.ObjectType;

/**
 * An entry of the object lists: its category and display label.
 */
public interface ObjectItem {

	ObjectType getObjectCategory();

	String getLabel();
}
