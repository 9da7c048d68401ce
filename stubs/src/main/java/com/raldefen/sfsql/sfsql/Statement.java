// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.sfsql;

import org.eclipse.emf.ecore.EObject;

/**
 * A statement of a script: a SOQL query or one of the DML statements.
 */
public abstract class Statement extends SfsqlNode {

	/**
	 * The DML statements: "<verb> [from] Object [where ...] [limit n]"; update has a SET list.
	 * Each turns into the SOQL selecting the records it affects.
	 */
	public abstract static class Dml extends Statement {
		private final String verb;
		private final boolean deletedOnly;
		String object;
		EObject where;
		String limit;

		Dml(String verb, boolean deletedOnly) {
			this.verb = verb;
			this.deletedOnly = deletedOnly;
		}

		public String getObject() {
			return object;
		}

		String selectList() {
			return "Id";
		}

		/**
		 * Undelete and purge act on deleted records only, so their SOQL also requires
		 * IsDeleted = true.
		 */
		public String toSoql() {
			StringBuilder sb = new StringBuilder("SELECT ").append(selectList()).append(" FROM ").append(object);
			EObject condition = where;
			if (deletedOnly) {
				SoqlSobjectField isDeleted = new SoqlSobjectField();
				isDeleted.setName("IsDeleted");
				SoqlPredicateEntry entry = new SoqlPredicateEntry();
				entry.setSource(isDeleted);
				entry.setOperator(Operator.EQUALS);
				entry.setValue(new SoqlPredicateEntry.Literal("true"));
				if (condition == null) {
					condition = entry;
				} else {
					And and = new And();
					and.setLeft(entry);
					and.setRight(condition);
					condition = and;
				}
			}
			if (condition != null) {
				sb.append(" WHERE ");
				((SfsqlNode) condition).print(sb);
			}
			if (limit != null)
				sb.append(" LIMIT ").append(limit);
			return sb.toString();
		}

		void printTarget(StringBuilder sb) {
			sb.append(verb).append(" FROM ").append(object);
		}

		@Override
		void print(StringBuilder sb) {
			printTarget(sb);
			if (where != null) {
				sb.append(" WHERE ");
				((SfsqlNode) where).print(sb);
			}
			if (limit != null)
				sb.append(" LIMIT ").append(limit);
		}
	}
}
