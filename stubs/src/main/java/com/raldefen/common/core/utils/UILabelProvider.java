// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.utils;

/** Something that has a label to show in the UI. */
public interface UILabelProvider {

	String getUILabel();
}
