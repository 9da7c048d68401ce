package com.raldefen.realfire.ui.model;

/**
 * The fields node of an object.
 */
public class ObjectFields {
}
