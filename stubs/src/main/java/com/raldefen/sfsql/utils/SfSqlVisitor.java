// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.utils;

import com.raldefen.sfsql.sfsql.SoqlAliasedStatement;
import com.raldefen.sfsql.sfsql.SoqlSelectField;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.sfsql.Statement;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the statements of a script and collects its queries, their columns and the child
 * relationships their subqueries select from.
 */
public class SfSqlVisitor {
	private final List<SoqlStatement> soqlStatements = new ArrayList<>();
	private final List<SoqlField> selectedFields = new ArrayList<>();
	private final List<String> selectedChildFields = new ArrayList<>();

	SfSqlVisitor(List<Statement> statements) {
		for (Statement s : statements) {
			if (!(s instanceof SoqlStatement))
				continue;
			SoqlStatement soql = (SoqlStatement) s;
			soqlStatements.add(soql);
			selectedFields.addAll(SoqlField.listOf(soql));
			for (SoqlSelectField f : soql.getSelectClause().getFields())
				if (f instanceof SoqlAliasedStatement)
					selectedChildFields.add(((SoqlAliasedStatement) f).getStatement().getFromClause().getObject());
		}
	}

	public List<SoqlStatement> getSoqlStatements() {
		return soqlStatements;
	}

	public List<SoqlField> getSelectedFields() {
		return selectedFields;
	}

	public List<String> getSelectedChildFields() {
		return selectedChildFields;
	}
}
