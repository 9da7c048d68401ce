// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.utils;

import java.io.File;

/** An editor or view backed by a file. */
public interface FileProvider {

	File getFile();
}
