package com.raldefen.realfire.internal.fielddataanalysis.model;

/** One distinct value of a field and how many records hold it. */
public class FdaValue {

	private String value;
	private int count;

	public String getValue() {
		return value;
	}

	public FdaValue setValue(String value) {
		this.value = value;
		return this;
	}

	public int getCount() {
		return count;
	}

	/** Records run in parallel, so counting is synchronized. */
	public synchronized void increment() {
		count++;
	}
}
