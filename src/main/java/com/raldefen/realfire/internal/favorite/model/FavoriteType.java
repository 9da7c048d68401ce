package com.raldefen.realfire.internal.favorite.model;

/** Kinds of item that can be marked as favorite. */
public enum FavoriteType {
	sobject
}
