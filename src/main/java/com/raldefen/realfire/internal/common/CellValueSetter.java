package com.raldefen.realfire.internal.common;

/**
 * Sets a value on an item, as a cell editor or a list move does.
 */
@FunctionalInterface
public interface CellValueSetter<T, V> {

	void accept(T item, V value);
}
