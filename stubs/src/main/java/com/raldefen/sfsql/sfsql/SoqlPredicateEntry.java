// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.sfsql;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * A comparison: a field or function, an operator and a value.
 */
public class SoqlPredicateEntry extends SfsqlNode {
	SoqlSelectField source;
	Operator operator;
	Value value;

	public SoqlSelectField getSource() {
		return source;
	}

	public Operator getOperator() {
		return operator;
	}

	public Value getValue() {
		return value;
	}

	public void setSource(SoqlSelectField source) {
		this.source = source;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public void setValue(Value value) {
		this.value = value;
	}

	@Override
	void print(StringBuilder sb) {
		source.print(sb);
		sb.append(' ').append(operator.text).append(' ');
		value.print(sb);
	}

	public abstract static class Value extends SfsqlNode {
	}

	/** A literal as written: 'text', 12.5, true, null, USD100, a bind variable :name. */
	public static class Literal extends Value {
		String value;

		Literal(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		@Override
		void print(StringBuilder sb) {
			sb.append(value);
		}
	}

	public static class ValueList extends Value {
		final EList<Value> values = new BasicEList<>();

		public EList<Value> getValues() {
			return values;
		}

		@Override
		void print(StringBuilder sb) {
			sb.append('(');
			print(sb, values, ", ");
			sb.append(')');
		}
	}

	/** A semi-join or anti-join: IN (SELECT ...). */
	public static class SubQuery extends Value {
		SoqlStatement statement;

		public SoqlStatement getStatement() {
			return statement;
		}

		@Override
		void print(StringBuilder sb) {
			sb.append('(');
			statement.print(sb);
			sb.append(')');
		}
	}
}
