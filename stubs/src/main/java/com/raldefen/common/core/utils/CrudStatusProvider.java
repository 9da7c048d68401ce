// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.utils;

import java.util.List;

/** A record that knows whether it is new, changed, deleted or failed. */
public interface CrudStatusProvider {

	boolean isNew();

	boolean isDeleted();

	boolean isErrored();

	boolean isUpdated(String field);

	List<String> getErrors();
}
