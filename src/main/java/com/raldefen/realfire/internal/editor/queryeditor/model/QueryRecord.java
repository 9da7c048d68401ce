package com.raldefen.realfire.internal.editor.queryeditor.model;

/**
 * A result row of a query together with what happened to it.
 */
public class QueryRecord {

	public enum State {
		CREATED, UPDATED, LOCKED, UNLOCKED
	}

	private final State state;

	public QueryRecord(State state) {
		this.state = state;
	}

	public State getState() {
		return state;
	}
}
