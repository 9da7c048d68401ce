package com.raldefen.realfire.internal.openresource;

/** Kinds of resource the open resource dialog finds. */
public enum OpenResourceType {
	sobject, metadata
}
