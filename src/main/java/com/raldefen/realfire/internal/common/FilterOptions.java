/*
 * Holds the options for a filter field: placeholder text with a default, and an optional predicate
 * that stays null until set. Both setters return this so calls can be chained.
 */
package com.raldefen.realfire.internal.common;

import java.util.function.Function;

public class FilterOptions {

	private String placeholder = "type here to filter fields";
	private Function<Object, Boolean> filter;

	public String getPlaceholder() {
		return placeholder;
	}

	public FilterOptions setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
		return this;
	}

	public Function<Object, Boolean> getFilter() {
		return filter;
	}

	public FilterOptions setFilter(Function<Object, Boolean> filter) {
		this.filter = filter;
		return this;
	}

}
