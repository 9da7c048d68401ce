// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.internal;

import com.raldefen.common.core.model.Field;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.formula.FormulaValue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small expression evaluator. Formulas are Java-like expressions over the record's values:
 * literals ('text', "text", 12, 1.5, true, false, null), names (dotted names such as
 * Account.Name are one name), operators (+ - * / %, & joins text, == = != <> < <= > >=,
 * && || ! and/or/not, c ? a : b), functions such as IF(c, a, b) or UPPER(Name), also callable as
 * methods (Name.upper()). Blank values give null in arithmetic and "" in text.
 */
public class FormulaServiceImpl implements FormulaService {

	private interface Expr {
		Object eval(Scope s);
	}

	private interface Fn {
		Object call(Scope s, List<Expr> args);
	}

	private static final class Scope {
		final Map<String, Object> vars;
		final String fieldName;
		final Object value;

		Scope(Map<String, Object> vars, String fieldName, Object value) {
			this.vars = vars;
			this.fieldName = fieldName;
			this.value = value;
		}

		Object lookup(String name) {
			if (name.equalsIgnoreCase("value") || name.equalsIgnoreCase(fieldName)) {
				return value;
			}
			if (vars != null) {
				if (vars.containsKey(name)) {
					return unwrap(vars.get(name));
				}
				for (Map.Entry<String, Object> e : vars.entrySet()) {
					if (name.equalsIgnoreCase(e.getKey())) {
						return unwrap(e.getValue());
					}
				}
			}
			throw new IllegalArgumentException("Unknown variable [" + name + "]");
		}
	}

	private static final Map<String, Fn> FUNCTIONS = new HashMap<>();

	@Override
	public Object evaluate(String formula, Map<String, Object> variables, Field field, Object value) {
		Expr e = new Parser(formula).parse();
		String fieldName = field == null || field.getName() == null || field.getName().isBlank() ? null : field.getName();
		return e.eval(new Scope(variables, fieldName, unwrap(value)));
	}

	@Override
	public void validate(String formula) {
		new Parser(formula).parse();
	}

	private static Object unwrap(Object o) {
		return o instanceof FormulaValue ? ((FormulaValue) o).get() : o;
	}

	private static final class Parser {
		private final String src;
		private int pos;

		Parser(String src) {
			this.src = src == null ? "" : src;
		}

		Expr parse() {
			skipWs();
			if (pos == src.length()) {
				throw error("Formula is empty");
			}
			Expr e = ternary();
			skipWs();
			if (pos < src.length()) {
				throw error("Unexpected '" + src.charAt(pos) + "'");
			}
			return e;
		}

		private Expr ternary() {
			Expr c = or();
			if (eat("?")) {
				Expr a = ternary();
				expect(":");
				Expr b = ternary();
				return s -> truthy(c.eval(s)) ? a.eval(s) : b.eval(s);
			}
			return c;
		}

		private Expr or() {
			Expr l = and();
			while (eat("||") || eatWord("or")) {
				Expr a = l, b = and();
				l = s -> truthy(a.eval(s)) || truthy(b.eval(s));
			}
			return l;
		}

		private Expr and() {
			Expr l = equality();
			while (eat("&&") || eatWord("and")) {
				Expr a = l, b = equality();
				l = s -> truthy(a.eval(s)) && truthy(b.eval(s));
			}
			return l;
		}

		private Expr equality() {
			Expr l = relational();
			while (true) {
				Expr a = l;
				if (eat("==") || eat("=")) {
					Expr b = relational();
					l = s -> equal(a.eval(s), b.eval(s));
				} else if (eat("!=") || eat("<>")) {
					Expr b = relational();
					l = s -> !equal(a.eval(s), b.eval(s));
				} else {
					return l;
				}
			}
		}

		private Expr relational() {
			Expr l = additive();
			while (!peek("<>")) {
				Expr a = l;
				String op = eat("<=") ? "<=" : eat(">=") ? ">=" : eat("<") ? "<" : eat(">") ? ">" : null;
				if (op == null) {
					break;
				}
				Expr b = additive();
				l = s -> {
					Object x = a.eval(s), y = b.eval(s);
					if (x == null || y == null) {
						return false;
					}
					int c = compare(x, y);
					return op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
				};
			}
			return l;
		}

		private Expr additive() {
			Expr l = multiplicative();
			while (true) {
				Expr a = l;
				if (eat("+")) {
					Expr b = multiplicative();
					l = s -> plus(a.eval(s), b.eval(s));
				} else if (eat("-")) {
					Expr b = multiplicative();
					l = s -> minus(a.eval(s), b.eval(s));
				} else if (!peek("&&") && eat("&")) {
					Expr b = multiplicative();
					l = s -> text(a.eval(s)) + text(b.eval(s));
				} else {
					return l;
				}
			}
		}

		private Expr multiplicative() {
			Expr l = unary();
			while (true) {
				char op = peek("*") ? '*' : peek("/") ? '/' : peek("%") ? '%' : 0;
				if (op == 0) {
					return l;
				}
				pos++;
				Expr a = l, b = unary();
				l = s -> arithmetic(op, a.eval(s), b.eval(s));
			}
		}

		private Expr unary() {
			if (eat("!") || eatWord("not")) {
				Expr e = unary();
				return s -> !truthy(e.eval(s));
			}
			if (eat("-")) {
				Expr e = unary();
				return s -> arithmetic('*', -1L, e.eval(s));
			}
			if (eat("+")) {
				return unary();
			}
			return postfix(primary());
		}

		private Expr postfix(Expr e) {
			while (eat(".")) {
				String name = identifier();
				if (name == null) {
					throw error("Method name expected");
				}
				e = call(name, e);
			}
			return e;
		}

		private Expr primary() {
			skipWs();
			if (pos >= src.length()) {
				throw error("Unexpected end of formula");
			}
			char c = src.charAt(pos);
			if (eat("(")) {
				Expr e = ternary();
				expect(")");
				return e;
			}
			if (c == '\'' || c == '"') {
				String str = string(c);
				return s -> str;
			}
			if (Character.isDigit(c) || (c == '.' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1)))) {
				Object n = number();
				return s -> n;
			}
			String name = identifier();
			if (name == null) {
				throw error("Unexpected '" + c + "'");
			}
			while (peek(".") && pos + 1 < src.length() && isIdentStart(src.charAt(pos + 1))) {
				pos++;
				name += "." + identifier();
			}
			if (peek("(")) {
				int dot = name.lastIndexOf('.');
				if (dot < 0) {
					return call(name, null);
				}
				String receiver = name.substring(0, dot);
				return call(name.substring(dot + 1), s -> s.lookup(receiver));
			}
			switch (name.toLowerCase()) {
			case "true":
				return s -> true;
			case "false":
				return s -> false;
			case "null":
				return s -> null;
			default:
				String varName = name;
				return s -> s.lookup(varName);
			}
		}

		/** Parses "(args)" of a function; a receiver becomes the first argument. */
		private Expr call(String name, Expr receiver) {
			Fn fn = FUNCTIONS.get(name.toUpperCase());
			if (fn == null) {
				throw error("Unknown function [" + name + "]");
			}
			expect("(");
			List<Expr> args = new ArrayList<>();
			if (receiver != null) {
				args.add(receiver);
			}
			if (!eat(")")) {
				do {
					args.add(ternary());
				} while (eat(","));
				expect(")");
			}
			return s -> fn.call(s, args);
		}

		private String string(char quote) {
			StringBuilder sb = new StringBuilder();
			pos++;
			while (pos < src.length()) {
				char c = src.charAt(pos++);
				if (c == quote) {
					return sb.toString();
				}
				if (c == '\\' && pos < src.length()) {
					char n = src.charAt(pos++);
					sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n == 'r' ? '\r' : n);
				} else {
					sb.append(c);
				}
			}
			throw error("Unclosed text literal");
		}

		private Object number() {
			int start = pos;
			while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
				pos++;
			}
			String n = src.substring(start, pos);
			try {
				return n.contains(".") ? (Object) Double.valueOf(n) : (Object) Long.valueOf(n);
			} catch (NumberFormatException e) {
				throw error("Invalid number " + n);
			}
		}

		private String identifier() {
			skipWs();
			if (pos >= src.length() || !isIdentStart(src.charAt(pos))) {
				return null;
			}
			int start = pos;
			while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_' || src.charAt(pos) == '$')) {
				pos++;
			}
			return src.substring(start, pos);
		}

		private static boolean isIdentStart(char c) {
			return Character.isLetter(c) || c == '_' || c == '$';
		}

		private boolean peek(String token) {
			skipWs();
			return src.startsWith(token, pos);
		}

		private boolean eat(String token) {
			if (peek(token)) {
				pos += token.length();
				return true;
			}
			return false;
		}

		private boolean eatWord(String word) {
			skipWs();
			int end = pos + word.length();
			if (src.regionMatches(true, pos, word, 0, word.length())
					&& (end == src.length() || !Character.isLetterOrDigit(src.charAt(end)) && src.charAt(end) != '_')) {
				pos = end;
				return true;
			}
			return false;
		}

		private void expect(String token) {
			if (!eat(token)) {
				throw error("'" + token + "' expected");
			}
		}

		private void skipWs() {
			while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
				pos++;
			}
		}

		private IllegalArgumentException error(String msg) {
			return new IllegalArgumentException(msg + " at position " + (pos + 1) + " in formula: " + src);
		}
	}

	// ---- values ----

	private static boolean truthy(Object o) {
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue() != 0;
		}
		return o != null && Boolean.parseBoolean(o.toString().trim());
	}

	private static boolean isBlank(Object o) {
		return o == null || (o instanceof String && ((String) o).isBlank())
				|| (o instanceof Collection && ((Collection<?>) o).isEmpty());
	}

	private static String text(Object o) {
		if (o == null) {
			return "";
		}
		if (o instanceof Double || o instanceof Float) {
			double d = ((Number) o).doubleValue();
			return Double.isFinite(d) ? new BigDecimal(o.toString()).stripTrailingZeros().toPlainString() : o.toString();
		}
		if (o instanceof BigDecimal) {
			return ((BigDecimal) o).stripTrailingZeros().toPlainString();
		}
		return o.toString();
	}

	private static boolean isIntegral(Object o) {
		return o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte;
	}

	/** A number, or null for blank; text is parsed. */
	private static Number num(Object o) {
		if (o instanceof Number) {
			return (Number) o;
		}
		if (isBlank(o)) {
			return null;
		}
		String t = o.toString().trim();
		try {
			return t.matches("[-+]?\\d+") ? (Number) Long.valueOf(t) : (Number) Double.valueOf(t);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("[" + o + "] is not a number");
		}
	}

	private static Object arithmetic(char op, Object x, Object y) {
		Number a = num(x), b = num(y);
		if (a == null || b == null) {
			return null;
		}
		if (isIntegral(a) && isIntegral(b)) {
			long l = a.longValue(), r = b.longValue();
			if ((op == '/' || op == '%') && r == 0) {
				throw new ArithmeticException("Division by zero");
			}
			switch (op) {
			case '+':
				return l + r;
			case '-':
				return l - r;
			case '*':
				return l * r;
			case '%':
				return l % r;
			default:
				return l % r == 0 ? (Object) (l / r) : (Object) ((double) l / r);
			}
		}
		double l = a.doubleValue(), r = b.doubleValue();
		if ((op == '/' || op == '%') && r == 0) {
			throw new ArithmeticException("Division by zero");
		}
		return op == '+' ? l + r : op == '-' ? l - r : op == '*' ? l * r : op == '/' ? l / r : l % r;
	}

	private static Object plus(Object a, Object b) {
		if (a instanceof String || b instanceof String || a instanceof Character || b instanceof Character) {
			return text(a) + text(b);
		}
		if (a instanceof Temporal && b != null) {
			return addDays(a, num(b).longValue());
		}
		return arithmetic('+', a, b);
	}

	private static Object minus(Object a, Object b) {
		if (a instanceof Temporal && b instanceof Temporal) {
			return ChronoUnit.DAYS.between(toDate(b), toDate(a));
		}
		if (a instanceof Temporal && b != null) {
			return addDays(a, -num(b).longValue());
		}
		return arithmetic('-', a, b);
	}

	private static Object addDays(Object d, long days) {
		return d instanceof ZonedDateTime ? ((ZonedDateTime) d).plusDays(days) : toDate(d).plusDays(days);
	}

	private static boolean equal(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number && b instanceof Number) {
			return compare(a, b) == 0;
		}
		return a.getClass() == b.getClass() ? a.equals(b) : text(a).equals(text(b));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		if (a instanceof Number || b instanceof Number) {
			return Double.compare(num(a).doubleValue(), num(b).doubleValue());
		}
		if (a instanceof Temporal || b instanceof Temporal) {
			if (a instanceof ZonedDateTime && b instanceof ZonedDateTime) {
				return ((ZonedDateTime) a).compareTo((ZonedDateTime) b);
			}
			return toDate(a).compareTo(toDate(b));
		}
		if (a.getClass() == b.getClass() && a instanceof Comparable) {
			return ((Comparable) a).compareTo(b);
		}
		return text(a).compareTo(text(b));
	}

	private static LocalDate toDate(Object o) {
		if (o instanceof LocalDate) {
			return (LocalDate) o;
		}
		if (o instanceof ZonedDateTime) {
			return ((ZonedDateTime) o).toLocalDate();
		}
		if (isBlank(o)) {
			return null;
		}
		String t = o.toString().trim();
		return t.length() > 10 ? toDateTime(t).toLocalDate() : LocalDate.parse(t);
	}

	private static ZonedDateTime toDateTime(Object o) {
		if (o instanceof ZonedDateTime) {
			return (ZonedDateTime) o;
		}
		if (o instanceof LocalDate) {
			return ((LocalDate) o).atStartOfDay(java.time.ZoneId.systemDefault());
		}
		if (isBlank(o)) {
			return null;
		}
		return ZonedDateTime.parse(o.toString().trim().replace("+0000", "Z"));
	}

	// ---- functions ----

	private static Object arg(Scope s, List<Expr> args, int i) {
		return i < args.size() ? args.get(i).eval(s) : null;
	}

	private static int intArg(Scope s, List<Expr> args, int i) {
		Number n = num(arg(s, args, i));
		if (n == null) {
			throw new IllegalArgumentException("Argument " + (i + 1) + " must be a number");
		}
		return n.intValue();
	}

	private static void text(String name, java.util.function.Function<String, Object> f) {
		FUNCTIONS.put(name, (s, a) -> {
			Object v = arg(s, a, 0);
			return v == null ? null : f.apply(text(v));
		});
	}

	private static void number(String name, java.util.function.Function<Number, Object> f) {
		FUNCTIONS.put(name, (s, a) -> {
			Number n = num(arg(s, a, 0));
			return n == null ? null : f.apply(n);
		});
	}

	private static Object minMax(Scope s, List<Expr> args, boolean max) {
		Object best = null;
		for (Expr e : args) {
			Object v = e.eval(s);
			if (v != null && (best == null || (compare(v, best) > 0) == max)) {
				best = v;
			}
		}
		return best;
	}

	static {
		FUNCTIONS.put("IF", (s, a) -> truthy(arg(s, a, 0)) ? arg(s, a, 1) : arg(s, a, 2));
		FUNCTIONS.put("AND", (s, a) -> a.stream().allMatch(e -> truthy(e.eval(s))));
		FUNCTIONS.put("OR", (s, a) -> a.stream().anyMatch(e -> truthy(e.eval(s))));
		FUNCTIONS.put("NOT", (s, a) -> !truthy(arg(s, a, 0)));
		FUNCTIONS.put("ISBLANK", (s, a) -> isBlank(arg(s, a, 0)));
		FUNCTIONS.put("ISNULL", (s, a) -> arg(s, a, 0) == null);
		FUNCTIONS.put("BLANKVALUE", (s, a) -> {
			Object v = arg(s, a, 0);
			return isBlank(v) ? arg(s, a, 1) : v;
		});
		FUNCTIONS.put("NULLVALUE", FUNCTIONS.get("BLANKVALUE"));
		FUNCTIONS.put("CASE", (s, a) -> {
			Object v = arg(s, a, 0);
			for (int i = 1; i + 1 < a.size(); i += 2) {
				if (equal(v, arg(s, a, i))) {
					return arg(s, a, i + 1);
				}
			}
			return a.size() % 2 == 0 ? arg(s, a, a.size() - 1) : null;
		});
		text("LEN", t -> (long) t.length());
		text("UPPER", String::toUpperCase);
		text("LOWER", String::toLowerCase);
		text("TRIM", String::trim);
		text("VALUE", t -> num(t));
		FUNCTIONS.put("TEXT", (s, a) -> text(arg(s, a, 0)));
		FUNCTIONS.put("CONCAT", (s, a) -> {
			StringBuilder sb = new StringBuilder();
			a.forEach(e -> sb.append(text(e.eval(s))));
			return sb.toString();
		});
		FUNCTIONS.put("LEFT", (s, a) -> {
			String t = text(arg(s, a, 0));
			return t.substring(0, Math.max(0, Math.min(t.length(), intArg(s, a, 1))));
		});
		FUNCTIONS.put("RIGHT", (s, a) -> {
			String t = text(arg(s, a, 0));
			return t.substring(t.length() - Math.max(0, Math.min(t.length(), intArg(s, a, 1))));
		});
		FUNCTIONS.put("MID", (s, a) -> {
			String t = text(arg(s, a, 0));
			int from = Math.min(t.length(), Math.max(0, intArg(s, a, 1) - 1));
			return t.substring(from, Math.min(t.length(), from + Math.max(0, intArg(s, a, 2))));
		});
		FUNCTIONS.put("SUBSTITUTE", (s, a) -> text(arg(s, a, 0)).replace(text(arg(s, a, 1)), text(arg(s, a, 2))));
		FUNCTIONS.put("CONTAINS", (s, a) -> text(arg(s, a, 0)).contains(text(arg(s, a, 1))));
		FUNCTIONS.put("BEGINS", (s, a) -> text(arg(s, a, 0)).startsWith(text(arg(s, a, 1))));
		FUNCTIONS.put("ENDS", (s, a) -> text(arg(s, a, 0)).endsWith(text(arg(s, a, 1))));
		FUNCTIONS.put("FIND", (s, a) -> (long) text(arg(s, a, 1)).indexOf(text(arg(s, a, 0)),
				a.size() > 2 ? intArg(s, a, 2) - 1 : 0) + 1);
		FUNCTIONS.put("LPAD", (s, a) -> pad(s, a, true));
		FUNCTIONS.put("RPAD", (s, a) -> pad(s, a, false));
		FUNCTIONS.put("SPLIT", (s, a) -> {
			Object v = arg(s, a, 0);
			return v == null ? null : new ArrayList<>(Arrays.asList(text(v).split(java.util.regex.Pattern.quote(text(arg(s, a, 1))), -1)));
		});
		number("ABS", n -> isIntegral(n) ? (Object) Math.abs(n.longValue()) : (Object) Math.abs(n.doubleValue()));
		number("FLOOR", n -> (long) Math.floor(n.doubleValue()));
		number("CEILING", n -> (long) Math.ceil(n.doubleValue()));
		FUNCTIONS.put("ROUND", (s, a) -> {
			Number n = num(arg(s, a, 0));
			int scale = a.size() > 1 ? intArg(s, a, 1) : 0;
			if (n == null) {
				return null;
			}
			BigDecimal r = new BigDecimal(n.toString()).setScale(scale, RoundingMode.HALF_UP);
			return scale <= 0 ? (Object) r.longValue() : (Object) r.doubleValue();
		});
		FUNCTIONS.put("MOD", (s, a) -> arithmetic('%', arg(s, a, 0), arg(s, a, 1)));
		FUNCTIONS.put("MAX", (s, a) -> minMax(s, a, true));
		FUNCTIONS.put("MIN", (s, a) -> minMax(s, a, false));
		FUNCTIONS.put("TODAY", (s, a) -> LocalDate.now());
		FUNCTIONS.put("NOW", (s, a) -> ZonedDateTime.now());
		FUNCTIONS.put("DATE", (s, a) -> LocalDate.of(intArg(s, a, 0), intArg(s, a, 1), intArg(s, a, 2)));
		FUNCTIONS.put("DATEVALUE", (s, a) -> toDate(arg(s, a, 0)));
		FUNCTIONS.put("DATETIMEVALUE", (s, a) -> toDateTime(arg(s, a, 0)));
		FUNCTIONS.put("YEAR", (s, a) -> datePart(arg(s, a, 0), 'y'));
		FUNCTIONS.put("MONTH", (s, a) -> datePart(arg(s, a, 0), 'm'));
		FUNCTIONS.put("DAY", (s, a) -> datePart(arg(s, a, 0), 'd'));
		FUNCTIONS.put("ADDDAYS", (s, a) -> {
			Object d = arg(s, a, 0);
			return d == null ? null : addDays(d instanceof String ? toDate(d) : d, intArg(s, a, 1));
		});
		FUNCTIONS.put("ADDMONTHS", (s, a) -> {
			Object d = arg(s, a, 0);
			if (d == null) {
				return null;
			}
			return d instanceof ZonedDateTime ? ((ZonedDateTime) d).plusMonths(intArg(s, a, 1)) : toDate(d).plusMonths(intArg(s, a, 1));
		});
	}

	private static Object pad(Scope s, List<Expr> a, boolean left) {
		String t = text(arg(s, a, 0));
		int len = intArg(s, a, 1);
		String p = a.size() > 2 ? text(arg(s, a, 2)) : " ";
		if (t.length() >= len || p.isEmpty()) {
			return t.substring(0, Math.min(t.length(), len));
		}
		StringBuilder fill = new StringBuilder();
		while (fill.length() < len - t.length()) {
			fill.append(p);
		}
		fill.setLength(len - t.length());
		return left ? fill + t : t + fill;
	}

	private static Object datePart(Object d, char part) {
		LocalDate date = toDate(d);
		return date == null ? null : (Object) (long) (part == 'y' ? date.getYear() : part == 'm' ? date.getMonthValue() : date.getDayOfMonth());
	}
}
