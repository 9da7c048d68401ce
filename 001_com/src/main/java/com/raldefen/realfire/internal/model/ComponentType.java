package com.raldefen.realfire.internal.model;

/**
 * Kinds of component groups a connection shows.
 */
public enum ComponentType {
	OBJECTS
}
