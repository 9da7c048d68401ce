package com.raldefen.realfire.internal.valueviewer.model;

/**
 * Marks a value published to the value viewer that gets a fresh viewer of its own.
 */
public class WritableValue {
}
