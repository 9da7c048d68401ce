package com.raldefen.realfire.ui.model;

/**
 * The parent relationships node of an object.
 */
public class ObjectParents {
}
