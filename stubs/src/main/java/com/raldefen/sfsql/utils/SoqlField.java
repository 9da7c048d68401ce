// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.utils;

import com.raldefen.sfsql.sfsql.SoqlAliasedStatement;
import com.raldefen.sfsql.sfsql.SoqlSelectField;
import com.raldefen.sfsql.sfsql.SoqlSobjectAliasableField;
import com.raldefen.sfsql.sfsql.SoqlSobjectField;
import com.raldefen.sfsql.sfsql.SoqlStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A column of a query's result: the selected name and the alias under which Salesforce returns it.
 */
public class SoqlField {
	private static final List<String> FIELD_WRAPPERS = Arrays.asList("tolabel", "convertcurrency", "format");

	private final String name;
	private final String alias;

	SoqlField(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String getSoqlResponseName() {
		return alias != null ? alias : name;
	}

	/**
	 * The columns of a query in select order. A subquery is named by its relationship, a TYPEOF by
	 * its field. toLabel, convertCurrency and FORMAT of a field keep the field's name; other
	 * unaliased functions are returned as expr0, expr1 and so on. FIELDS(...) names no column.
	 */
	static List<SoqlField> listOf(SoqlStatement statement) {
		List<SoqlField> list = new ArrayList<>();
		int expr = 0;
		for (SoqlSelectField f : statement.getSelectClause().getFields()) {
			if (f instanceof SoqlSobjectAliasableField) {
				list.add(new SoqlField(((SoqlSobjectAliasableField) f).getName(), ((SoqlSobjectAliasableField) f).getAlias()));
			} else if (f instanceof SoqlAliasedStatement) {
				list.add(new SoqlField(((SoqlAliasedStatement) f).getStatement().getFromClause().getObject(), null));
			} else if (f instanceof SoqlSelectField.TypeOf) {
				list.add(new SoqlField(((SoqlSelectField.TypeOf) f).getField(), null));
			} else {
				SoqlSelectField.FunctionField fn = (SoqlSelectField.FunctionField) f;
				if (fn.getName().equalsIgnoreCase("fields"))
					continue;
				if (FIELD_WRAPPERS.contains(fn.getName().toLowerCase()) && fn.getArgs().size() == 1
						&& fn.getArgs().get(0) instanceof SoqlSobjectField) {
					list.add(new SoqlField(((SoqlSobjectField) fn.getArgs().get(0)).getName(), fn.getAlias()));
				} else {
					list.add(new SoqlField(fn.getCall(), fn.getAlias() != null ? fn.getAlias() : "expr" + expr++));
				}
			}
		}
		return list;
	}
}
