/*
 * Says what a chooser may pick: both answers true to allowsFiles and allowsFolders, while file and
 * folder each answer true to one.
 */
package com.raldefen.realfire.internal.common.widgets;

public enum PathTarget {

	file, folder, both;
	
	public boolean allowsFiles() {
		if (this == file || this == both) {
			return true;
		}
		return false;
	}

	public boolean allowsFolders() {
		if (this == folder || this == both) {
			return true;
		}
		return false;
	}

}
