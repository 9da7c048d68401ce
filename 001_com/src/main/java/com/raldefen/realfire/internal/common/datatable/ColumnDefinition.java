package com.raldefen.realfire.internal.common.datatable;

public class ColumnDefinition<T> {
}
