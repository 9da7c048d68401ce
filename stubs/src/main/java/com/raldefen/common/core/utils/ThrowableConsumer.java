// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.utils;

@FunctionalInterface
public interface ThrowableConsumer<T> {

	void accept(T t) throws Throwable;
}
