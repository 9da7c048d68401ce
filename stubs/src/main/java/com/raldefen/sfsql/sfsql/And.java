// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.sfsql;

import org.eclipse.emf.ecore.EObject;

public class And extends SfsqlNode {
	EObject left, right;

	public EObject getLeft() {
		return left;
	}

	public EObject getRight() {
		return right;
	}

	public void setLeft(EObject left) {
		this.left = left;
	}

	public void setRight(EObject right) {
		this.right = right;
	}

	@Override
	void print(StringBuilder sb) {
		printOperand(sb, left, And.class);
		sb.append(" AND ");
		printOperand(sb, right, And.class);
	}
}
