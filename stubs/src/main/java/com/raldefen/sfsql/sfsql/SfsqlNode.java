// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.sfsql;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * Base of every node of the statement model. A node prints itself back as SOQL text.
 */
public abstract class SfsqlNode extends MinimalEObjectImpl.Container {

	abstract void print(StringBuilder sb);

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		print(sb);
		return sb.toString();
	}

	static void print(StringBuilder sb, List<? extends EObject> nodes, String separator) {
		for (int i = 0; i < nodes.size(); i++) {
			if (i > 0)
				sb.append(separator);
			((SfsqlNode) nodes.get(i)).print(sb);
		}
	}

	/**
	 * Prints a condition that is an operand of parent (And, Or or Not). SOQL does not mix AND and
	 * OR without parentheses, so a nested And or Or of another kind is wrapped.
	 */
	static void printOperand(StringBuilder sb, EObject node, Class<?> parent) {
		boolean wrap = (node instanceof And || node instanceof SoqlWhereClause.Or) && node.getClass() != parent;
		if (wrap)
			sb.append('(');
		((SfsqlNode) node).print(sb);
		if (wrap)
			sb.append(')');
	}
}
