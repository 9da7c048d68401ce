// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.json;

/** Marks a class that is written to and read from JSON through JsonMapper. */
public interface JsonSerializable {
}
