// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.sfsql;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * An item of a select list, also the left side of a predicate or an argument of a function.
 */
public abstract class SoqlSelectField extends SfsqlNode {

	/** A function call such as COUNT(Id), toLabel(Status) or DISTANCE(Loc__c, GEOLOCATION(1, 2), 'mi'). */
	public static class FunctionField extends SoqlSelectField {
		String name, alias;
		final EList<EObject> args = new BasicEList<>();

		public String getName() {
			return name;
		}

		public EList<EObject> getArgs() {
			return args;
		}

		public String getAlias() {
			return alias;
		}

		/** The call without its alias. */
		public String getCall() {
			StringBuilder sb = new StringBuilder(name).append('(');
			print(sb, args, ", ");
			return sb.append(')').toString();
		}

		@Override
		void print(StringBuilder sb) {
			sb.append(getCall());
			if (alias != null)
				sb.append(' ').append(alias);
		}
	}

	/** TYPEOF field WHEN Object THEN fields ... [ELSE fields] END */
	public static class TypeOf extends SoqlSelectField {
		String field;
		final Map<String, List<String>> whens = new LinkedHashMap<>();
		List<String> elseFields;

		public String getField() {
			return field;
		}

		@Override
		void print(StringBuilder sb) {
			sb.append("TYPEOF ").append(field);
			whens.forEach((object, fields) -> sb.append(" WHEN ").append(object).append(" THEN ").append(String.join(", ", fields)));
			if (elseFields != null)
				sb.append(" ELSE ").append(String.join(", ", elseFields));
			sb.append(" END");
		}
	}
}
