package com.raldefen.realfire.internal.variables.model;

/** Whether a variable's value is put in single quotes: always, never, or when not numeric. */
public enum VarQuoteType {
	auto, yes, no;

	public boolean isAuto() {
		return this == auto;
	}

	public boolean isYes() {
		return this == yes;
	}
}
