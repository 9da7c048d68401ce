// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.utils;

import com.raldefen.sfsql.sfsql.Statement;

import java.util.List;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * The result of parsing a script: its model, the statements in order.
 */
public class ParsedState {
	private final Model model = new Model();

	ParsedState(List<Statement> statements) {
		model.statements.addAll(statements);
	}

	public Model getModel() {
		return model;
	}

	public static class Model {
		private final EList<Statement> statements = new BasicEList<>();

		public EList<Statement> getStatements() {
			return statements;
		}
	}
}
