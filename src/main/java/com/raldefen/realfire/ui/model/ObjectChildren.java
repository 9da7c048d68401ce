package com.raldefen.realfire.ui.model;

/**
 * The child relationships node of an object.
 */
public class ObjectChildren {
}
