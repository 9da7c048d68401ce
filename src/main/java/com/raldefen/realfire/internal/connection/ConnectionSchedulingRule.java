/*
 * Eclipse Jobs scheduling rule that lets only one job at a time run against a given
 * SalesforceConnection.
 */
package com.raldefen.realfire.internal.connection;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class ConnectionSchedulingRule implements ISchedulingRule {
	private SalesforceConnection connection = null;

	public ConnectionSchedulingRule(SalesforceConnection connection) {
		this.connection = connection;
	}

	@Override
	public boolean contains(ISchedulingRule rule) {
		// A rule contains only itself, so it cannot be nested inside or combined with other rules.
		if (this == rule)
			return true;
		return false;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		if(rule == this)
			return true;

		// Rules for the same connection conflict.
		if(rule instanceof ConnectionSchedulingRule
				&& ((ConnectionSchedulingRule)rule).connection.equals(connection))
			return true;

		return false;
	}
}
