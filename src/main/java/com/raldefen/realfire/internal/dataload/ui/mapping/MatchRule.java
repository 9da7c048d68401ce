package com.raldefen.realfire.internal.dataload.ui.mapping;

/**
 * How loosely auto-mapping matches field names, from exact to ignoring "__c", underscores and
 * spaces.
 */
public enum MatchRule {
	exact, ignore_c, ingnore_underscore, ignore_spaceunderscore
}
