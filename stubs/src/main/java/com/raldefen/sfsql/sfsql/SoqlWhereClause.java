// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.sfsql;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The WHERE clause: its conditions, joined with AND when there is more than one.
 */
public class SoqlWhereClause extends SfsqlNode {
	private final EList<EObject> expressions = new BasicEList<>();

	public EList<EObject> getExpressions() {
		return expressions;
	}

	@Override
	void print(StringBuilder sb) {
		sb.append("WHERE ");
		for (int i = 0; i < expressions.size(); i++) {
			if (i > 0)
				sb.append(" AND ");
			printOperand(sb, expressions.get(i), And.class);
		}
	}

	public static class Or extends SfsqlNode {
		EObject left, right;

		public EObject getLeft() {
			return left;
		}

		public EObject getRight() {
			return right;
		}

		@Override
		void print(StringBuilder sb) {
			printOperand(sb, left, Or.class);
			sb.append(" OR ");
			printOperand(sb, right, Or.class);
		}
	}

	public static class Not extends SfsqlNode {
		EObject expression;

		public EObject getExpression() {
			return expression;
		}

		@Override
		void print(StringBuilder sb) {
			sb.append("NOT ");
			printOperand(sb, expression, null);
		}
	}
}
