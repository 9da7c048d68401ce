// Part of the stand-in Salesforce org (see OrgServer): runs a SOQL query over the org's records.
// The text is parsed by the com.raldefen.sfsql stand-in; the select list (fields, parent paths,
// child subqueries, FIELDS(), toLabel()), WHERE (AND/OR/NOT, comparisons, LIKE, IN with lists and
// semi-joins, INCLUDES/EXCLUDES, date literals), aggregates with GROUP BY, ORDER BY, LIMIT and
// OFFSET are evaluated; rows come out in the REST API's JSON shape.
package standin;

import com.raldefen.sfsql.sfsql.And;
import com.raldefen.sfsql.sfsql.DatetimeValue;
import com.raldefen.sfsql.sfsql.Operator;
import com.raldefen.sfsql.sfsql.SoqlAliasedStatement;
import com.raldefen.sfsql.sfsql.SoqlPredicateEntry;
import com.raldefen.sfsql.sfsql.SoqlSelectField;
import com.raldefen.sfsql.sfsql.SoqlSobjectAliasableField;
import com.raldefen.sfsql.sfsql.SoqlSobjectField;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.sfsql.SoqlWhereClause;
import com.raldefen.sfsql.sfsql.Statement;
import com.raldefen.sfsql.utils.DslException;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EObject;

import standin.Org.Field;
import standin.Org.SfError;
import standin.Org.Type;

/**
 * Runs SOQL over in-memory rows: run parses the text and checks the FROM type, filter applies
 * WHERE through test, then a bare COUNT() is counted, aggregate builds grouped rows, or plain rows
 * are sorted, paged and shaped by project; features outside that set throw MALFORMED_QUERY.
 */
class Soql {
	private static final Set<String> AGGREGATES = new HashSet<>(Arrays.asList("count", "count_distinct", "sum", "avg", "min", "max"));
	private static final Set<String> WRAPPERS = new HashSet<>(Arrays.asList("tolabel", "format", "convertcurrency"));

	private final Org org;
	private final boolean allRows;
	private final String version;
	private final Predicate<Type> visible;

	/** totalSize is the row count, or for SELECT COUNT() the count with no rows. */
	static class Result {
		int totalSize;
		List<Map<String, Object>> rows = new ArrayList<>();
	}

	/** A field path resolved on the schema: the lookups walked and the last field. */
	private static class Path {
		final List<Field> lookups = new ArrayList<>();
		Field field;
	}

	Soql(Org org, boolean allRows, String version, Predicate<Type> visible) {
		this.org = org;
		this.allRows = allRows;
		this.version = version;
		this.visible = visible;
	}

	Result run(String soql) {
		Statement s;
		try {
			s = SfSqlUtils.parseToSingleStatement(soql, "query");
		} catch (DslException e) {
			throw new SfError("MALFORMED_QUERY", e.getMessage());
		}
		if (!(s instanceof SoqlStatement))
			throw new SfError("MALFORMED_QUERY", "Only SELECT queries can be run");
		SoqlStatement q = (SoqlStatement) s;
		Type t = visibleType(q.getFromClause().getObject());
		return run(t, q, t.rows);
	}

	private Type visibleType(String name) {
		Type t = org.type(name);
		if (!visible.test(t))
			throw new SfError("INVALID_TYPE", "sObject type '" + name + "' is not supported.");
		return t;
	}

	private Result run(Type t, SoqlStatement q, List<Map<String, Object>> source) {
		// HAVING is refused here, though Salesforce evaluates it on grouped queries.
		if (q.getHaving() != null)
			throw unsupported("HAVING");
		List<SoqlSelectField> select = q.getSelectClause().getFields();
		List<Map<String, Object>> rows = filter(t, q, source);
		Result result = new Result();
		if (select.size() == 1 && select.get(0) instanceof SoqlSelectField.FunctionField && isCount((SoqlSelectField.FunctionField) select.get(0))) {
			result.totalSize = page(q, rows).size();
			return result;
		}
		boolean aggregate = q.getGroupBy() != null || select.stream().anyMatch(f -> f instanceof SoqlSelectField.FunctionField
				&& AGGREGATES.contains(((SoqlSelectField.FunctionField) f).getName().toLowerCase()));
		if (aggregate) {
			result.rows = page(q, aggregate(t, q, rows));
		} else {
			if (q.getOrderBy() != null)
				rows.sort(order(q.getOrderBy(), (row, key) -> read(row, path(t, key))));
			for (Map<String, Object> row : page(q, rows))
				result.rows.add(project(t, q, row));
		}
		result.totalSize = result.rows.size();
		return result;
	}

	private List<Map<String, Object>> filter(Type t, SoqlStatement q, List<Map<String, Object>> source) {
		EObject where = q.getWhereClause() == null ? null : q.getWhereClause().getExpressions().get(0);
		return source.stream().filter(r -> (allRows || !Boolean.TRUE.equals(r.get("IsDeleted"))) && (where == null || test(t, r, where)))
				.collect(Collectors.toList());
	}

	private static boolean isCount(SoqlSelectField.FunctionField f) {
		return f.getName().equalsIgnoreCase("count") && f.getArgs().isEmpty();
	}

	private static <T> List<T> page(SoqlStatement q, List<T> rows) {
		int offset = q.getOffset() == null ? 0 : number(q.getOffset());
		int limit = q.getLimit() == null ? Integer.MAX_VALUE : number(q.getLimit());
		return rows.stream().skip(offset).limit(limit).collect(Collectors.toList());
	}

	private static int number(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw unsupported("bind variables");
		}
	}

	static SfError unsupported(String what) {
		return new SfError("MALFORMED_QUERY", "The stand-in org does not support " + what + " in queries");
	}

	// ---- paths

	private Path path(Type t, String text) {
		Path p = new Path();
		String[] parts = text.split("\\.");
		Type current = t;
		for (int i = 0; i < parts.length - 1; i++) {
			if (i == 0 && parts[0].equalsIgnoreCase(t.name) && parts.length > 1)
				continue;
			Field lookup = current.byRelationship.get(parts[i]);
			if (lookup == null)
				throw new SfError("INVALID_FIELD", "Didn't understand relationship '" + parts[i] + "' in field path. "
						+ "If you are attempting to use a custom relationship, be sure to append the '__r' after the custom relationship name.");
			p.lookups.add(lookup);
			current = org.type(lookup.referenceTo().get(0));
		}
		p.field = current.byName.get(parts[parts.length - 1]);
		if (p.field == null)
			throw new SfError("INVALID_FIELD", "No such column '" + parts[parts.length - 1] + "' on entity '" + current.name + "'.");
		return p;
	}

	private Object read(Map<String, Object> row, Path p) {
		Map<String, Object> r = row;
		for (Field lookup : p.lookups) {
			r = org.record((String) r.get(lookup.name));
			if (r == null)
				return null;
		}
		return r.get(p.field.name);
	}

	// ---- select list

	private Map<String, Object> project(Type t, SoqlStatement q, Map<String, Object> row) {
		Map<String, Object> out = node(t, row);
		for (SoqlSelectField f : q.getSelectClause().getFields()) {
			if (f instanceof SoqlSobjectAliasableField) {
				put(out, row, path(t, ((SoqlSobjectAliasableField) f).getName()));
			} else if (f instanceof SoqlAliasedStatement) {
				SoqlStatement sub = ((SoqlAliasedStatement) f).getStatement();
				Field child = t.children.get(sub.getFromClause().getObject());
				if (child == null)
					throw new SfError("INVALID_TYPE", "Didn't understand relationship '" + sub.getFromClause().getObject()
							+ "' in FROM part of query call.");
				String id = row.get("Id").toString().substring(0, 15);
				Result r = run(child.owner, sub, child.owner.rows.stream()
						.filter(c -> c.get(child.name) != null && c.get(child.name).toString().startsWith(id)).collect(Collectors.toList()));
				out.put((String) child.def.get("childRelationship"),
						r.rows.isEmpty() ? null : Org.map("totalSize", r.totalSize, "done", true, "records", r.rows));
			} else if (f instanceof SoqlSelectField.FunctionField) {
				SoqlSelectField.FunctionField fn = (SoqlSelectField.FunctionField) f;
				String name = fn.getName().toLowerCase();
				if (name.equals("fields") && fn.getArgs().size() == 1) {
					String which = fn.getArgs().get(0).toString().toLowerCase();
					t.fields.stream().filter(x -> which.equals("all") || which.equals("custom") == x.name.endsWith("__c"))
							.forEach(x -> out.put(x.name, row.get(x.name)));
				} else if (WRAPPERS.contains(name) && fn.getArgs().size() == 1 && fn.getArgs().get(0) instanceof SoqlSobjectField) {
					// toLabel(), format() and convertCurrency() give the stored value unchanged in
					// this stub, whereas Salesforce returns the picklist label, the
					// locale-formatted text or the amount in the user's currency.
					Path p = path(t, ((SoqlSobjectField) fn.getArgs().get(0)).getName());
					if (fn.getAlias() != null)
						out.put(fn.getAlias(), read(row, p));
					else
						put(out, row, p);
				} else {
					throw unsupported(fn.getName() + "()");
				}
			} else {
				// TYPEOF on polymorphic fields is refused here, while Salesforce supports it in
				// the select list.
				throw unsupported("TYPEOF");
			}
		}
		return out;
	}

	private Map<String, Object> node(Type t, Map<String, Object> row) {
		Map<String, Object> attributes = Org.map("type", t.name);
		if (row.get("Id") != null)
			attributes.put("url", "/services/data/v" + version + "/sobjects/" + t.name + "/" + row.get("Id"));
		return Org.map("attributes", attributes);
	}

	@SuppressWarnings("unchecked")
	private void put(Map<String, Object> out, Map<String, Object> row, Path p) {
		Map<String, Object> node = out, r = row;
		for (Field lookup : p.lookups) {
			String id = (String) r.get(lookup.name);
			r = org.record(id);
			if (r == null) {
				node.putIfAbsent(lookup.relationshipName(), null);
				return;
			}
			Object next = node.get(lookup.relationshipName());
			if (!(next instanceof Map))
				node.put(lookup.relationshipName(), next = node(org.typeOf(id), r));
			node = (Map<String, Object>) next;
		}
		node.put(p.field.name, r.get(p.field.name));
	}

	// ---- aggregates

	private List<Map<String, Object>> aggregate(Type t, SoqlStatement q, List<Map<String, Object>> rows) {
		List<Path> keys = new ArrayList<>();
		if (q.getGroupBy() != null) {
			// Salesforce supports GROUP BY ROLLUP and CUBE with subtotal rows; this stub rejects
			// both.
			if (q.getGroupBy().toLowerCase().matches("(rollup|cube)\\b.*"))
				throw unsupported("GROUP BY ROLLUP or CUBE");
			for (String key : q.getGroupBy().split(","))
				keys.add(path(t, key.trim()));
		}
		Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
		for (Map<String, Object> row : rows)
			groups.computeIfAbsent(keys.stream().map(k -> read(row, k)).collect(Collectors.toList()), k -> new ArrayList<>()).add(row);
		if (keys.isEmpty() && groups.isEmpty())
			groups.put(new ArrayList<>(), new ArrayList<>());
		// names the ORDER BY items may use (field path, function call, alias) -> output key
		Map<String, String> sortKeys = new LinkedHashMap<>();
		List<Map<String, Object>> out = new ArrayList<>();
		for (List<Object> group : groups.keySet()) {
			Map<String, Object> row = Org.map("attributes", Org.map("type", "AggregateResult"));
			int expr = 0;
			for (SoqlSelectField f : q.getSelectClause().getFields()) {
				if (f instanceof SoqlSobjectAliasableField) {
					SoqlSobjectAliasableField field = (SoqlSobjectAliasableField) f;
					Path p = path(t, field.getName());
					int index = keys.stream().map(k -> k.field).collect(Collectors.toList()).indexOf(p.field);
					if (index < 0)
						throw new SfError("MALFORMED_QUERY", "Field must be grouped or aggregated: " + field.getName());
					String key = field.getAlias() != null ? field.getAlias() : p.field.name;
					row.put(key, group.get(index));
					sortKeys.put(field.getName().toLowerCase(), key);
				} else if (f instanceof SoqlSelectField.FunctionField
						&& AGGREGATES.contains(((SoqlSelectField.FunctionField) f).getName().toLowerCase())) {
					SoqlSelectField.FunctionField fn = (SoqlSelectField.FunctionField) f;
					String key = fn.getAlias() != null ? fn.getAlias() : "expr" + expr++;
					row.put(key, aggregate(t, fn, groups.get(group)));
					sortKeys.put(fn.getCall().toLowerCase().replace(" ", ""), key);
				} else {
					throw unsupported(f + " in aggregate queries");
				}
			}
			out.add(row);
		}
		new ArrayList<>(sortKeys.values()).forEach(v -> sortKeys.put(v.toLowerCase(), v));
		if (q.getOrderBy() != null)
			out.sort(order(q.getOrderBy(), (row, key) -> {
				String name = sortKeys.get(key.toLowerCase().replace(" ", ""));
				if (name == null)
					throw new SfError("MALFORMED_QUERY", "Ordered field must be grouped or aggregated: " + key);
				return row.get(name);
			}));
		return out;
	}

	private Object aggregate(Type t, SoqlSelectField.FunctionField fn, List<Map<String, Object>> rows) {
		String name = fn.getName().toLowerCase();
		if (fn.getArgs().isEmpty())
			return rows.size();
		if (fn.getArgs().size() != 1 || !(fn.getArgs().get(0) instanceof SoqlSobjectField))
			throw unsupported(fn.getCall());
		Path p = path(t, ((SoqlSobjectField) fn.getArgs().get(0)).getName());
		List<Object> values = rows.stream().map(r -> read(r, p)).filter(v -> v != null).collect(Collectors.toList());
		switch (name) {
		case "count":
			return values.size();
		case "count_distinct":
			return values.stream().map(v -> v.toString().toLowerCase()).distinct().count();
		case "min":
			return values.stream().min(Soql::compare).orElse(null);
		case "max":
			return values.stream().max(Soql::compare).orElse(null);
		default:
			if (!p.field.isNumber())
				throw new SfError("MALFORMED_QUERY", "field " + p.field.name + " does not support aggregate operator " + fn.getName().toUpperCase());
			double sum = values.stream().mapToDouble(v -> ((Number) v).doubleValue()).sum();
			return values.isEmpty() ? null : name.equals("sum") ? sum : sum / values.size();
		}
	}

	// ---- ORDER BY "a ASC NULLS LAST, b DESC"

	private static Comparator<Map<String, Object>> order(String orderBy, BiFunction<Map<String, Object>, String, Object> reader) {
		Comparator<Map<String, Object>> all = null;
		for (String item : orderBy.split(",(?![^(]*\\))")) {
			String[] words = item.trim().split(" ");
			String text = item.trim().toUpperCase();
			boolean desc = text.matches(".* DESC( NULLS (FIRST|LAST))?");
			boolean nullsLast = text.endsWith("NULLS LAST") || desc && !text.endsWith("NULLS FIRST");
			String key = words[0];
			Comparator<Object> values = (a, b) -> a == null || b == null ? (a == b ? 0 : (a == null) == nullsLast ? 1 : -1)
					: desc ? compare(b, a) : compare(a, b);
			Comparator<Map<String, Object>> c = (x, y) -> values.compare(reader.apply(x, key), reader.apply(y, key));
			all = all == null ? c : all.thenComparing(c);
		}
		return all;
	}

	private static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		return a.toString().compareToIgnoreCase(b.toString());
	}

	// ---- WHERE

	private boolean test(Type t, Map<String, Object> row, EObject c) {
		if (c instanceof And)
			return test(t, row, ((And) c).getLeft()) && test(t, row, ((And) c).getRight());
		if (c instanceof SoqlWhereClause.Or)
			return test(t, row, ((SoqlWhereClause.Or) c).getLeft()) || test(t, row, ((SoqlWhereClause.Or) c).getRight());
		if (c instanceof SoqlWhereClause.Not)
			return !test(t, row, ((SoqlWhereClause.Not) c).getExpression());
		SoqlPredicateEntry p = (SoqlPredicateEntry) c;
		if (!(p.getSource() instanceof SoqlSobjectField))
			throw unsupported("functions in WHERE");
		Path path = path(t, ((SoqlSobjectField) p.getSource()).getName());
		Field f = path.field;
		Object v = read(row, path);
		Operator op = p.getOperator();
		switch (op) {
		case IN:
		case NOT_IN:
			boolean in = values(p.getValue()).stream().anyMatch(x -> v != null && compare(f, v, x) == 0);
			return op == Operator.IN ? in : !in;
		case INCLUDES:
		case EXCLUDES:
			Set<String> chosen = v == null ? new HashSet<>()
					: Arrays.stream(v.toString().split(";")).map(String::toLowerCase).collect(Collectors.toSet());
			boolean any = values(p.getValue()).stream().anyMatch(x -> x != null
					&& Arrays.stream(x.toString().split(";")).allMatch(one -> chosen.contains(one.trim().toLowerCase())));
			return op == Operator.INCLUDES ? any : !any;
		case LIKE:
			Object pattern = literal(p.getValue());
			return v != null && pattern != null && v.toString().toLowerCase()
					.matches(("\\Q" + pattern.toString().toLowerCase() + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
		default:
			Object x = literal(p.getValue());
			if (x == null || v == null)
				return op == Operator.EQUALS ? v == x : op == Operator.NOT_EQUALS && v != x;
			if (x instanceof Instant[]) {
				Instant value = Org.instant(v.toString()), start = ((Instant[]) x)[0], end = ((Instant[]) x)[1];
				boolean within = !value.isBefore(start) && value.isBefore(end);
				switch (op) {
				case EQUALS:
					return within;
				case NOT_EQUALS:
					return !within;
				case LESS_THAN:
					return value.isBefore(start);
				case LESS_THAN_EQUALS_TO:
					return value.isBefore(end);
				case GREATER_THAN:
					return !value.isBefore(end);
				default:
					return !value.isBefore(start);
				}
			}
			int cmp = compare(f, v, x);
			switch (op) {
			case EQUALS:
				return cmp == 0;
			case NOT_EQUALS:
				return cmp != 0;
			case LESS_THAN:
				return cmp < 0;
			case LESS_THAN_EQUALS_TO:
				return cmp <= 0;
			case GREATER_THAN:
				return cmp > 0;
			default:
				return cmp >= 0;
			}
		}
	}

	/** Compares a field's value with a literal: numbers, booleans, ids by their 15 characters, text ignoring case. */
	private static int compare(Field f, Object v, Object x) {
		if (x instanceof Instant[])
			return Org.instant(v.toString()).compareTo(((Instant[]) x)[0]);
		if (x instanceof BigDecimal)
			return new BigDecimal(v.toString()).compareTo((BigDecimal) x);
		if (x instanceof Boolean)
			return Boolean.valueOf(v.toString()).compareTo((Boolean) x);
		if (f.isId()) {
			String a = v.toString(), b = x.toString();
			return a.length() >= 15 && b.length() >= 15 ? a.substring(0, 15).compareTo(b.substring(0, 15)) : a.compareTo(b);
		}
		return v.toString().compareToIgnoreCase(x.toString());
	}

	private List<Object> values(SoqlPredicateEntry.Value value) {
		if (value instanceof SoqlPredicateEntry.ValueList)
			return ((SoqlPredicateEntry.ValueList) value).getValues().stream().map(this::literal).collect(Collectors.toList());
		if (value instanceof SoqlPredicateEntry.SubQuery) {
			SoqlStatement sub = ((SoqlPredicateEntry.SubQuery) value).getStatement();
			Type t = visibleType(sub.getFromClause().getObject());
			List<SoqlSelectField> select = sub.getSelectClause().getFields();
			if (select.size() != 1 || !(select.get(0) instanceof SoqlSobjectAliasableField))
				throw new SfError("MALFORMED_QUERY", "Semi-join sub-selects must select one field");
			Path p = path(t, ((SoqlSobjectAliasableField) select.get(0)).getName());
			return filter(t, sub, t.rows).stream().map(r -> read(r, p)).collect(Collectors.toList());
		}
		return Arrays.asList(literal(value));
	}

	/** A literal's value: String, BigDecimal, Boolean, null, or for dates an Instant[] {start, end}. */
	private Object literal(SoqlPredicateEntry.Value value) {
		String text = ((SoqlPredicateEntry.Literal) value).getValue();
		if (value instanceof DatetimeValue)
			return dates(text);
		char first = text.charAt(0);
		if (first == '\'' || first == '"')
			return text.substring(1, text.length() - 1).replaceAll("\\\\(.)", "$1");
		if (text.equalsIgnoreCase("null"))
			return null;
		if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))
			return Boolean.valueOf(text);
		if (first == ':' || first == '$')
			throw unsupported("bind variables");
		try {
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			throw unsupported("the value " + text);
		}
	}

	private static Instant[] dates(String text) {
		if (Character.isDigit(text.charAt(0))) {
			Instant start = Org.instant(text);
			return new Instant[] { start, text.length() == 10 ? start.plusSeconds(86400) : start.plusMillis(1) };
		}
		// Relative dates are taken in UTC here, whereas Salesforce resolves them in the user's
		// time zone.
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		String[] parts = text.toUpperCase().split(":");
		int n = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		switch (parts[0]) {
		case "TODAY":
			return days(today, today.plusDays(1));
		case "YESTERDAY":
			return days(today.minusDays(1), today);
		case "TOMORROW":
			return days(today.plusDays(1), today.plusDays(2));
		case "LAST_N_DAYS":
			return days(today.minusDays(n), today.plusDays(1));
		case "NEXT_N_DAYS":
			return days(today.plusDays(1), today.plusDays(n + 1));
		case "THIS_MONTH":
			return days(today.withDayOfMonth(1), today.withDayOfMonth(1).plusMonths(1));
		case "THIS_YEAR":
			return days(today.withDayOfYear(1), today.withDayOfYear(1).plusYears(1));
		default:
			// Only seven relative literals are known; Salesforce's others, such as LAST_WEEK or
			// THIS_QUARTER, are refused here.
			throw unsupported("the date literal " + text);
		}
	}

	private static Instant[] days(LocalDate from, LocalDate to) {
		return new Instant[] { from.atStartOfDay(ZoneOffset.UTC).toInstant(), to.atStartOfDay(ZoneOffset.UTC).toInstant() };
	}
}
