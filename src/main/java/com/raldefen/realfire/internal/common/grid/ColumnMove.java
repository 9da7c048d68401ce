package com.raldefen.realfire.internal.common.grid;

/**
 * A column dragged from one position to another, both counted before the move.
 */
public record ColumnMove(int fromPosition, int toPosition) {
}
