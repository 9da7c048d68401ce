/*
 * Names the side a record or export covers: source, target or both.
 */
package com.raldefen.realfire.internal.comparedata;

public enum RecordSide {
	source, target, both;

	public boolean isSource() {
		return this == source;
	}

	public boolean isTarget() {
		return this == target;
	}

	public boolean isBoth() {
		return this == both;
	}

}
