// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.sfsql;

import com.raldefen.sfsql.utils.DslException;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EObject;

/**
 * Recursive-descent parser for scripts of SOQL queries and update/delete/undelete/purge
 * statements, separated by ';'. Keywords ignore case; "--", "//" and block comments are skipped.
 */
public final class SfsqlParser {
	private static final int IDENT = 0, NUMBER = 1, STRING = 2, DATE = 3, VAR = 4, SYM = 5, EOF = 6;
	private static final Pattern DATE_LITERAL = Pattern
			.compile("\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?)?");
	private static final Set<String> FROM_STOPS = new HashSet<>(Arrays.asList("where", "with", "group", "having",
			"order", "limit", "offset", "for", "update", "using", "all"));
	private static final Set<String> SELECT_STOPS = new HashSet<>(Arrays.asList("from"));

	private static final class Token {
		final int kind, start, end;
		final String text;

		Token(int kind, String text, int start, int end) {
			this.kind = kind;
			this.text = text;
			this.start = start;
			this.end = end;
		}
	}

	private final String src;
	private final List<Token> tokens = new ArrayList<>();
	private int pos;
	/** start and end offsets of the items of the first statement's select list */
	private final List<int[]> topItems = new ArrayList<>();

	private SfsqlParser(String src) {
		this.src = src == null ? "" : src;
		lex();
	}

	public static List<Statement> parse(String text) {
		return new SfsqlParser(text).statements();
	}

	/**
	 * In a script of one query, replaces each field pattern of the select list ("*", "Billing*",
	 * "*__c") by the fields of the FROM object that match it and are not selected already. The
	 * rest of the text is kept as written.
	 */
	public static String expand(String text, Function<String, List<String>> fieldsOf) {
		SfsqlParser p = new SfsqlParser(text);
		List<Statement> statements = p.statements();
		if (statements.size() != 1 || !(statements.get(0) instanceof SoqlStatement))
			return text;
		SoqlStatement s = (SoqlStatement) statements.get(0);
		List<SoqlSelectField> items = s.selectClause.fields;
		Set<String> selected = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		boolean hasPattern = false;
		for (SoqlSelectField f : items) {
			if (f instanceof SoqlSobjectAliasableField) {
				String name = ((SoqlSobjectField) f).name;
				if (name.indexOf('*') >= 0)
					hasPattern = true;
				else
					selected.add(name);
			}
		}
		if (!hasPattern)
			return text;

		List<String> fields = fieldsOf.apply(s.fromClause.object);
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			int[] span = p.topItems.get(i);
			String piece = text.substring(span[0], span[1]);
			String name = items.get(i) instanceof SoqlSobjectAliasableField ? ((SoqlSobjectField) items.get(i)).name : "";
			if (name.indexOf('*') >= 0) {
				WildCardCompare pattern = new WildCardCompare(name);
				List<String> matched = new ArrayList<>();
				boolean any = false;
				for (String f : fields) {
					if (pattern.matches(f)) {
						any = true;
						if (selected.add(f))
							matched.add(f);
					}
				}
				if (!any)
					throw new DslException("No field of " + s.fromClause.object + " matches [" + name + "]");
				piece = String.join(", ", matched);
			}
			if (piece.isEmpty())
				continue;
			// a kept item takes the separator written before it
			if (list.length() > 0)
				list.append(text, p.topItems.get(i - 1)[1], span[0]);
			list.append(piece);
		}
		int[] first = p.topItems.get(0), last = p.topItems.get(items.size() - 1);
		return text.substring(0, first[0]) + list + text.substring(last[1]);
	}

	// ---- lexer

	private void lex() {
		int i = 0, n = src.length();
		while (true) {
			while (i < n && Character.isWhitespace(src.charAt(i)))
				i++;
			if (i >= n)
				break;
			if (src.startsWith("--", i) || src.startsWith("//", i)) {
				while (i < n && src.charAt(i) != '\n')
					i++;
				continue;
			}
			if (src.startsWith("/*", i)) {
				int e = src.indexOf("*/", i + 2);
				if (e < 0)
					throw new DslException("Unterminated comment at " + where(i));
				i = e + 2;
				continue;
			}
			char c = src.charAt(i);
			int start = i, kind;
			if (c == '\'' || c == '"') {
				i++;
				while (i < n && src.charAt(i) != c)
					i += src.charAt(i) == '\\' ? 2 : 1;
				if (i >= n)
					throw new DslException("Unterminated string at " + where(start));
				i++;
				kind = STRING;
			} else if (Character.isDigit(c)) {
				Matcher m = DATE_LITERAL.matcher(src).region(i, n);
				if (m.lookingAt()) {
					i = m.end();
					kind = DATE;
				} else {
					while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.'))
						i++;
					kind = NUMBER;
				}
			} else if (Character.isLetter(c) || c == '_') {
				while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_'))
					i++;
				kind = IDENT;
			} else if (src.startsWith("${", i)) {
				int e = src.indexOf('}', i);
				if (e < 0)
					throw new DslException("Unterminated variable at " + where(i));
				i = e + 1;
				kind = VAR;
			} else {
				boolean pair = i + 1 < n && Arrays.asList("!=", "<>", "<=", ">=").contains(src.substring(i, i + 2));
				i += pair ? 2 : 1;
				kind = SYM;
			}
			tokens.add(new Token(kind, src.substring(start, i), start, i));
		}
		tokens.add(new Token(EOF, "", n, n));
	}

	private String where(int offset) {
		int line = 1, col = 1;
		for (int i = 0; i < offset; i++) {
			if (src.charAt(i) == '\n') {
				line++;
				col = 1;
			} else {
				col++;
			}
		}
		return "line " + line + ", column " + col;
	}

	// ---- token helpers

	private Token peek() {
		return tokens.get(pos);
	}

	private Token peek(int ahead) {
		return tokens.get(Math.min(pos + ahead, tokens.size() - 1));
	}

	private Token next() {
		Token t = tokens.get(pos);
		if (t.kind != EOF)
			pos++;
		return t;
	}

	private static boolean isKw(Token t, String keyword) {
		return t.kind == IDENT && t.text.equalsIgnoreCase(keyword);
	}

	private static boolean isSym(Token t, String sym) {
		return t.kind == SYM && t.text.equals(sym);
	}

	private boolean acceptKw(String keyword) {
		if (!isKw(peek(), keyword))
			return false;
		pos++;
		return true;
	}

	private boolean acceptSym(String sym) {
		if (!isSym(peek(), sym))
			return false;
		pos++;
		return true;
	}

	private void expectKw(String keyword) {
		if (!acceptKw(keyword))
			throw error(keyword.toUpperCase());
	}

	private void expectSym(String sym) {
		if (!acceptSym(sym))
			throw error("'" + sym + "'");
	}

	private DslException error(String expected) {
		Token t = peek();
		String found = t.kind == EOF ? "end of statement" : "'" + t.text + "' at " + where(t.start);
		return new DslException("Unexpected " + found + ", expected " + expected);
	}

	/** The tokens from index from up to pos, one space where the source had a gap. */
	private String text(int from) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < pos; i++) {
			Token t = tokens.get(i);
			if (i > from && t.start > tokens.get(i - 1).end)
				sb.append(' ');
			sb.append(t.text);
		}
		return sb.toString();
	}

	private static boolean isWord(Token t) {
		return isKw(t, "true") || isKw(t, "false") || isKw(t, "null");
	}

	/** A dotted name written without spaces; in select lists it may hold '*' as a field pattern. */
	private String path(String what, boolean pattern) {
		Token t = peek();
		if (t.kind != IDENT && !(pattern && isSym(t, "*")))
			throw error(what);
		int start = t.start, end = next().end;
		while (peek().start == end && (peek().kind == IDENT || isSym(peek(), ".") || pattern && isSym(peek(), "*")))
			end = next().end;
		String name = src.substring(start, end);
		if (name.endsWith(".") || name.contains(".."))
			throw new DslException("Invalid name '" + name + "' at " + where(start));
		return name;
	}

	private String alias(Set<String> stops) {
		Token t = peek();
		if (t.kind != IDENT || stops.contains(t.text.toLowerCase()))
			return null;
		return next().text;
	}

	// ---- statements

	private List<Statement> statements() {
		List<Statement> list = new ArrayList<>();
		while (peek().kind != EOF) {
			if (acceptSym(";"))
				continue;
			list.add(statement(list.isEmpty()));
			if (peek().kind != EOF)
				expectSym(";");
		}
		return list;
	}

	private Statement statement(boolean first) {
		Token t = peek();
		if (isKw(t, "select"))
			return select(first);
		if (isKw(t, "update"))
			return update();
		if (isKw(t, "delete"))
			return dml(new DeleteStatement());
		if (isKw(t, "undelete"))
			return dml(new UndeleteStatement());
		if (isKw(t, "purge"))
			return dml(new PurgeStatement());
		throw error("SELECT, UPDATE, DELETE, UNDELETE or PURGE");
	}

	private SoqlStatement select(boolean top) {
		expectKw("select");
		SoqlStatement s = new SoqlStatement();
		s.selectClause = new SoqlStatement.SelectClause();
		do {
			int start = peek().start;
			s.selectClause.fields.add(selectField());
			if (top)
				topItems.add(new int[] { start, tokens.get(pos - 1).end });
		} while (acceptSym(","));

		expectKw("from");
		SoqlStatement.FromClause from = s.fromClause = new SoqlStatement.FromClause();
		from.object = path("object name", false);
		from.alias = alias(FROM_STOPS);
		if (isSym(peek(), ",")) {
			int start = pos + 1;
			while (acceptSym(",")) {
				path("relationship", false);
				alias(FROM_STOPS);
			}
			from.more = text(start);
		}
		if (acceptKw("using")) {
			expectKw("scope");
			from.scope = path("scope", false);
		}
		if (acceptKw("where")) {
			s.whereClause = new SoqlWhereClause();
			s.whereClause.getExpressions().add(condition());
		}
		if (acceptKw("with"))
			s.with = withClause();
		if (acceptKw("group")) {
			expectKw("by");
			int start = pos;
			if (acceptKw("rollup") || acceptKw("cube")) {
				expectSym("(");
				expressionList();
				expectSym(")");
			} else {
				expressionList();
			}
			s.groupBy = text(start);
		}
		if (acceptKw("having")) {
			int start = pos;
			condition();
			s.having = text(start);
		}
		if (acceptKw("order")) {
			expectKw("by");
			int start = pos;
			do {
				operand();
				if (!acceptKw("asc"))
					acceptKw("desc");
				if (acceptKw("nulls") && !acceptKw("first"))
					expectKw("last");
			} while (acceptSym(","));
			s.orderBy = text(start);
		}
		if (acceptKw("limit"))
			s.limit = count("LIMIT");
		if (acceptKw("offset"))
			s.offset = count("OFFSET");
		if (acceptKw("for"))
			s.forClause = oneOf("VIEW", "REFERENCE", "UPDATE");
		if (acceptKw("update"))
			s.updateClause = oneOf("TRACKING", "VIEWSTAT");
		if (acceptKw("all")) {
			expectKw("rows");
			s.allRows = true;
		}
		return s;
	}

	private String oneOf(String... keywords) {
		for (String k : keywords)
			if (acceptKw(k))
				return k;
		throw error(String.join(" or ", keywords));
	}

	private String count(String clause) {
		Token t = peek();
		if (t.kind == NUMBER && t.text.indexOf('.') < 0 || t.kind == VAR)
			return next().text;
		if (isSym(t, ":") && peek(1).kind == IDENT) {
			next();
			return ":" + path("bind variable", false);
		}
		throw error("a whole number after " + clause);
	}

	private String withClause() {
		int start = pos;
		if (acceptKw("security_enforced") || acceptKw("user_mode") || acceptKw("system_mode"))
			return text(start);
		expectKw("data");
		expectKw("category");
		do {
			path("data category group", false);
			oneOf("AT", "ABOVE", "BELOW", "ABOVE_OR_BELOW");
			if (acceptSym("(")) {
				do {
					path("data category", false);
				} while (acceptSym(","));
				expectSym(")");
			} else {
				path("data category", false);
			}
		} while (acceptKw("and"));
		return text(start);
	}

	private void expressionList() {
		do {
			operand();
		} while (acceptSym(","));
	}

	private SoqlSelectField selectField() {
		Token t = peek();
		if (acceptSym("(")) {
			SoqlAliasedStatement sub = new SoqlAliasedStatement();
			sub.statement = select(false);
			expectSym(")");
			return sub;
		}
		if (isKw(t, "typeof") && peek(1).kind == IDENT)
			return typeOf();
		if (t.kind == IDENT && isSym(peek(1), "(")) {
			SoqlSelectField.FunctionField f = function();
			f.alias = alias(SELECT_STOPS);
			return f;
		}
		SoqlSobjectAliasableField f = new SoqlSobjectAliasableField();
		f.name = path("field name", true);
		f.alias = alias(SELECT_STOPS);
		return f;
	}

	private SoqlSelectField.TypeOf typeOf() {
		expectKw("typeof");
		SoqlSelectField.TypeOf t = new SoqlSelectField.TypeOf();
		t.field = path("polymorphic relationship", false);
		while (acceptKw("when")) {
			String object = path("object name", false);
			expectKw("then");
			t.whens.put(object, fieldNames());
		}
		if (t.whens.isEmpty())
			throw error("WHEN");
		if (acceptKw("else"))
			t.elseFields = fieldNames();
		expectKw("end");
		return t;
	}

	private List<String> fieldNames() {
		List<String> list = new ArrayList<>();
		do {
			list.add(path("field name", false));
		} while (acceptSym(","));
		return list;
	}

	private SoqlSelectField.FunctionField function() {
		SoqlSelectField.FunctionField f = new SoqlSelectField.FunctionField();
		f.name = next().text;
		expectSym("(");
		if (!acceptSym(")")) {
			do {
				Token t = peek();
				if (t.kind == IDENT && !isWord(t))
					f.args.add(operand());
				else
					f.args.add(value());
			} while (acceptSym(","));
			expectSym(")");
		}
		return f;
	}

	/** A field path or a function call. */
	private SoqlSelectField operand() {
		if (peek().kind == IDENT && isSym(peek(1), "("))
			return function();
		SoqlSobjectField f = new SoqlSobjectField();
		f.name = path("field name", false);
		return f;
	}

	// ---- conditions

	/** SOQL needs parentheses to mix AND and OR, so one level holds only one of them. */
	private EObject condition() {
		EObject left = unary();
		String op = isKw(peek(), "and") ? "and" : isKw(peek(), "or") ? "or" : null;
		while (op != null && acceptKw(op)) {
			EObject right = unary();
			if (op.equals("and")) {
				And and = new And();
				and.left = left;
				and.right = right;
				left = and;
			} else {
				SoqlWhereClause.Or or = new SoqlWhereClause.Or();
				or.left = left;
				or.right = right;
				left = or;
			}
		}
		if (isKw(peek(), "and") || isKw(peek(), "or"))
			throw new DslException("Use parentheses to combine AND with OR at " + where(peek().start));
		return left;
	}

	private EObject unary() {
		if (acceptKw("not")) {
			SoqlWhereClause.Not not = new SoqlWhereClause.Not();
			not.expression = unary();
			return not;
		}
		if (acceptSym("(")) {
			EObject c = condition();
			expectSym(")");
			return c;
		}
		SoqlPredicateEntry e = new SoqlPredicateEntry();
		e.source = operand();
		e.operator = operator();
		e.value = e.operator.takesList() ? listValue() : value();
		return e;
	}

	private Operator operator() {
		Token t = peek();
		if (t.kind == SYM) {
			switch (t.text) {
			case "=":
				next();
				return Operator.EQUALS;
			case "!=":
			case "<>":
				next();
				return Operator.NOT_EQUALS;
			case "<":
				next();
				return Operator.LESS_THAN;
			case "<=":
				next();
				return Operator.LESS_THAN_EQUALS_TO;
			case ">":
				next();
				return Operator.GREATER_THAN;
			case ">=":
				next();
				return Operator.GREATER_THAN_EQUALS_TO;
			default:
				break;
			}
		}
		if (acceptKw("like"))
			return Operator.LIKE;
		if (acceptKw("in"))
			return Operator.IN;
		if (acceptKw("includes"))
			return Operator.INCLUDES;
		if (acceptKw("excludes"))
			return Operator.EXCLUDES;
		if (isKw(t, "not") && isKw(peek(1), "in")) {
			pos += 2;
			return Operator.NOT_IN;
		}
		throw error("a comparison operator");
	}

	private SoqlPredicateEntry.Value listValue() {
		if (isSym(peek(), ":") || peek().kind == VAR)
			return value();
		expectSym("(");
		if (isKw(peek(), "select")) {
			SoqlPredicateEntry.SubQuery q = new SoqlPredicateEntry.SubQuery();
			q.statement = select(false);
			expectSym(")");
			return q;
		}
		SoqlPredicateEntry.ValueList list = new SoqlPredicateEntry.ValueList();
		do {
			list.values.add(value());
		} while (acceptSym(","));
		expectSym(")");
		return list;
	}

	private SoqlPredicateEntry.Value value() {
		Token t = peek();
		switch (t.kind) {
		case STRING:
		case NUMBER:
		case VAR:
			return new SoqlPredicateEntry.Literal(next().text);
		case DATE:
			return new DatetimeValue(next().text);
		case IDENT:
			next();
			if (isWord(t) || t.text.matches("[A-Za-z]{3}\\d[\\d.]*"))
				return new SoqlPredicateEntry.Literal(t.text);
			if (isSym(peek(), ":") && peek().start == t.end) {
				next();
				if (peek().kind != NUMBER)
					throw error("a number of periods");
				return new DatetimeValue(t.text + ":" + next().text);
			}
			return new DatetimeValue(t.text);
		default:
			if ((isSym(t, "-") || isSym(t, "+")) && peek(1).kind == NUMBER && peek(1).start == t.end) {
				next();
				return new SoqlPredicateEntry.Literal(t.text + next().text);
			}
			if (isSym(t, ":") && peek(1).kind == IDENT) {
				next();
				return new SoqlPredicateEntry.Literal(":" + path("bind variable", false));
			}
			throw error("a value");
		}
	}

	// ---- DML

	private UpdateStatement update() {
		expectKw("update");
		UpdateStatement u = new UpdateStatement();
		u.object = path("object name", false);
		expectKw("set");
		do {
			String field = path("field name", false);
			expectSym("=");
			u.assignments.put(field, formula(u.references));
		} while (acceptSym(","));
		return dmlTail(u);
	}

	/**
	 * The formula of a SET item, up to a ',' outside parentheses, WHERE, LIMIT or the end. Names
	 * that are not function calls, literals or variables are the fields it reads.
	 */
	private String formula(Set<String> references) {
		int start = pos, depth = 0;
		while (true) {
			Token t = peek();
			if (t.kind == EOF || depth == 0 && (isSym(t, ",") || isSym(t, ";") || isKw(t, "where") || isKw(t, "limit")))
				break;
			if (isSym(t, "(")) {
				depth++;
			} else if (isSym(t, ")")) {
				if (depth == 0)
					throw error("a value");
				depth--;
			} else if (t.kind == IDENT) {
				Token before = tokens.get(pos - 1);
				boolean variable = before.kind == SYM && "$:@#".contains(before.text) && before.end == t.start;
				String name = path("field name", false);
				if (!variable && !isWord(t) && !isSym(peek(), "("))
					references.add(name);
				continue;
			}
			next();
		}
		if (pos == start)
			throw error("a value");
		if (depth > 0)
			throw error("')'");
		return text(start);
	}

	private Statement.Dml dml(Statement.Dml d) {
		next();
		acceptKw("from");
		d.object = path("object name", false);
		return dmlTail(d);
	}

	private <T extends Statement.Dml> T dmlTail(T d) {
		if (acceptKw("where"))
			d.where = condition();
		if (acceptKw("limit"))
			d.limit = count("LIMIT");
		return d;
	}
}
