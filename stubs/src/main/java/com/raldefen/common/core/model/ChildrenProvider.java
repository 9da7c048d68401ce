// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.model;

import java.util.List;

public interface ChildrenProvider<T> {

	List<T> getChildren();
}
