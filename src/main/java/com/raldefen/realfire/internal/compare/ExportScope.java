/*
 * Chooses whether an export covers source records, target records or both.
 */
package com.raldefen.realfire.internal.compare;

public enum ExportScope {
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
