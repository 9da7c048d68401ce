// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.utils;

public interface DeepCloneable<T> {

	T deepClone();
}
