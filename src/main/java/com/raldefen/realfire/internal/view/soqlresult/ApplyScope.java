package com.raldefen.realfire.internal.view.soqlresult;

/**
 * Which selected cells a bulk value action touches. append and remove treat the cell as a
 * ';'-separated list.
 */
public enum ApplyScope {
	selected_all, selected_blanks, selected_nonblanks, append, remove
}
