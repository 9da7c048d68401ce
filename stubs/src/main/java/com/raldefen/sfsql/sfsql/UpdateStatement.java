// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.sfsql;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * "update Object set Field = expression, ... [where ...] [limit n]". The expressions are formulas,
 * kept as text; the fields they read are collected so that the SOQL selects them.
 */
public class UpdateStatement extends Statement.Dml {
	final Map<String, String> assignments = new LinkedHashMap<>();
	final Set<String> references = new LinkedHashSet<>();

	public UpdateStatement() {
		super("UPDATE", false);
	}

	/** Field name to formula text, in statement order. */
	public Map<String, String> getAssignments() {
		return assignments;
	}

	@Override
	String selectList() {
		Set<String> seen = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		StringBuilder sb = new StringBuilder("Id");
		seen.add("Id");
		for (String f : assignments.keySet())
			if (seen.add(f))
				sb.append(", ").append(f);
		for (String f : references)
			if (seen.add(f))
				sb.append(", ").append(f);
		return sb.toString();
	}

	@Override
	void printTarget(StringBuilder sb) {
		sb.append("UPDATE ").append(object).append(" SET ");
		String sep = "";
		for (Map.Entry<String, String> e : assignments.entrySet()) {
			sb.append(sep).append(e.getKey()).append(" = ").append(e.getValue());
			sep = ", ";
		}
	}
}
