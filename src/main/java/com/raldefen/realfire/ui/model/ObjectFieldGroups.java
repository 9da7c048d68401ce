package com.raldefen.realfire.ui.model;

/**
 * The field groups node of an object.
 */
public class ObjectFieldGroups {
}
