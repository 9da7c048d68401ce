// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.utils;

import com.raldefen.sfsql.sfsql.DeleteStatement;
import com.raldefen.sfsql.sfsql.PurgeStatement;
import com.raldefen.sfsql.sfsql.SfsqlParser;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.sfsql.Statement;
import com.raldefen.sfsql.sfsql.UndeleteStatement;
import com.raldefen.sfsql.sfsql.UpdateStatement;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public final class SfSqlUtils {

	private SfSqlUtils() {
	}

	/** Parses one query; anything else throws DslException. */
	public static SoqlStmt parseSoql(String soql) {
		Statement s = parseToSingleStatement(soql, "query");
		if (!(s instanceof SoqlStatement))
			throw new DslException("Expected a SELECT query");
		return new SoqlStmt((SoqlStatement) s);
	}

	/** Text that does not parse gives a visitor with no statements. */
	public static SfSqlVisitor parse(String script) {
		List<Statement> statements;
		try {
			statements = SfsqlParser.parse(script);
		} catch (DslException e) {
			statements = Collections.emptyList();
		}
		return new SfSqlVisitor(statements);
	}

	public static ParsedState parseToModel(String script) {
		return new ParsedState(SfsqlParser.parse(script));
	}

	/** what names the expected statement in the error message. */
	public static Statement parseToSingleStatement(String script, String what) {
		List<Statement> statements = SfsqlParser.parse(script);
		if (statements.size() != 1)
			throw new DslException("Expected a single " + what + " statement but found " + statements.size());
		return statements.get(0);
	}

	public static String serialize(Statement statement) {
		return statement.toString();
	}

	/**
	 * Replaces the field patterns ("*", "Name*") of a query's select list by the matching fields
	 * that fieldsOf gives for its FROM object.
	 */
	public static String expandSoql(String soql, Function<String, List<String>> fieldsOf) {
		return SfsqlParser.expand(soql, fieldsOf);
	}

	public static String convertDeleteToSoqlStmt(String dml) {
		return dml(dml, DeleteStatement.class).toSoql();
	}

	/** Each SET formula is handed to validator, which throws for an invalid one. */
	public static String convertUpdateToSoqlStmt(String dml, Consumer<String> validator) {
		UpdateStatement update = dml(dml, UpdateStatement.class);
		update.getAssignments().values().forEach(validator);
		return update.toSoql();
	}

	public static String convertUndeleteToSoqlStmt(String dml) {
		return dml(dml, UndeleteStatement.class).toSoql();
	}

	public static String convertPurgeToSoqlStmt(String dml) {
		return dml(dml, PurgeStatement.class).toSoql();
	}

	private static <T extends Statement.Dml> T dml(String dml, Class<T> type) {
		String kind = type.getSimpleName().replace("Statement", "").toLowerCase();
		Statement s = parseToSingleStatement(dml, kind);
		if (!type.isInstance(s))
			throw new DslException("Expected a " + kind + " statement");
		return type.cast(s);
	}
}
