// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.sfsql;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * A SOQL query. Select list, FROM and WHERE are modelled; the later clauses are kept as their
 * normalized text.
 */
public class SoqlStatement extends Statement {
	SelectClause selectClause;
	FromClause fromClause;
	SoqlWhereClause whereClause;
	String with, groupBy, having, orderBy, limit, offset, forClause, updateClause;
	boolean allRows;

	public SelectClause getSelectClause() {
		return selectClause;
	}

	public FromClause getFromClause() {
		return fromClause;
	}

	public SoqlWhereClause getWhereClause() {
		return whereClause;
	}

	/** The GROUP BY, HAVING, ORDER BY, LIMIT and OFFSET clauses as normalized text, null when absent. */
	public String getGroupBy() {
		return groupBy;
	}

	public String getHaving() {
		return having;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public String getLimit() {
		return limit;
	}

	public String getOffset() {
		return offset;
	}

	public void setWhereClause(SoqlWhereClause whereClause) {
		this.whereClause = whereClause;
	}

	public boolean isAllRows() {
		return allRows;
	}

	@Override
	void print(StringBuilder sb) {
		selectClause.print(sb);
		sb.append(" FROM ");
		fromClause.print(sb);
		if (whereClause != null && !whereClause.getExpressions().isEmpty()) {
			sb.append(' ');
			whereClause.print(sb);
		}
		append(sb, " WITH ", with);
		append(sb, " GROUP BY ", groupBy);
		append(sb, " HAVING ", having);
		append(sb, " ORDER BY ", orderBy);
		append(sb, " LIMIT ", limit);
		append(sb, " OFFSET ", offset);
		append(sb, " FOR ", forClause);
		append(sb, " UPDATE ", updateClause);
		if (allRows)
			sb.append(" ALL ROWS");
	}

	private static void append(StringBuilder sb, String keyword, String text) {
		if (text != null)
			sb.append(keyword).append(text);
	}

	public static class SelectClause extends SfsqlNode {
		final EList<SoqlSelectField> fields = new BasicEList<>();

		public EList<SoqlSelectField> getFields() {
			return fields;
		}

		@Override
		void print(StringBuilder sb) {
			sb.append("SELECT ");
			print(sb, fields, ", ");
		}
	}

	/** The queried object with its alias, further relationship items and USING SCOPE. */
	public static class FromClause extends SfsqlNode {
		String object, alias, more, scope;

		public String getObject() {
			return object;
		}

		@Override
		void print(StringBuilder sb) {
			sb.append(object);
			if (alias != null)
				sb.append(' ').append(alias);
			if (more != null)
				sb.append(", ").append(more);
			if (scope != null)
				sb.append(" USING SCOPE ").append(scope);
		}
	}
}
