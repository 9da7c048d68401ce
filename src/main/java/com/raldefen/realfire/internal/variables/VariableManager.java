/*
 * Keeps custom variables in memory, loaded once from a JSON file in the workspace, and substitutes
 * variable values into text. resolve builds a table of built-in values from the Salesforce
 * connection, lays the custom variables over it and replaces each name found in the text,
 * returning the names it could not fill; resolveWithMap does the same from a caller's map.
 * Mutating methods edit the shared VarsContent and write the whole object back through save.
 * Adding, removing, clearing and importing also publish Vars_Refreshed, while setting a value, a
 * default or a name only saves.
 */
package com.raldefen.realfire.internal.variables;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.variables.model.Var;
import com.raldefen.realfire.internal.variables.model.VarsContent;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.github.underscore.Tuple;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class VariableManager {

	public static VariableManager instance = new VariableManager();

	/**
	 * Read when the singleton is created; every change below edits this object, and save rewrites
	 * the file from it.
	 */
	private VarsContent content = WorkspaceManager.instance
			.readJsonOrNew(WorkspaceManager.instance.getRealfireVarsPath(), VarsContent.class);

	private VariableManager() {
	}

	public List<Var> getCustomVars() {
		return content.getCustomVars();
	}

	public List<Field> getStandardFields() {
		return Dtils.listOf(//
				new Field("rf.userId", FieldType.string).setDescription("User Id of current org user. Values are quoted."),
				new Field("rf.userEmail", FieldType.string)
						.setDescription("User Email of current org user. Values are auoted."),
				new Field("rf.orgId", FieldType.string).setDescription("Org Id of current connection. Values are quoted."),
				new Field("rf.version", FieldType.string).setDescription(
						"Version of current sfdc connection. For ex., 42.0 or 45.0 etc. Values are not quoted."),
				new Field("rf.sessionId", FieldType.string).setDescription("Session Id of sfdc connection. Values are quoted"),
				new Field("rf.now", FieldType.string)
						.setDescription("Current time in ISO 8601 format. Values are not quoted to be able to use in Soql"),
				new Field("rf.today", FieldType.string)
						.setDescription("Today's date in ISO 8601 format. Values are not quoted to be able to use in Soql"));
	}

	/**
	 * Returns the rewritten text together with the names that stayed unresolved; blank text comes
	 * back unchanged with an empty list.
	 */
	public Tuple<String, List<String>> resolve(SalesforceConnection scon, String text) {
		if (Dtils.isBlank(text)) {
			return new Tuple<String, List<String>>(text, new ArrayList<>());
		}
		List<String> varList = Dtils.extractVars(text);
		List<String> unresolved = new ArrayList<>();
		for (String name : varList) {
			String value = lookupValue(scon, name);
			// A missing or null value leaves that reference in the text and records its name for
			// the caller.
			if (value == null) {
				unresolved.add(name);
				continue;
			}
			text = Dtils.replaceVar(text, name, value);
		}
		return new Tuple<String, List<String>>(text, unresolved);
	}

	/**
	 * Same loop as resolve, but values come only from the given map, with no built-in or custom
	 * variables and no quoting, and blank text is not checked first.
	 */
	public Tuple<String, List<String>> resolveWithMap(Map<String, String> map, String text) {
		List<String> varList = Dtils.extractVars(text);
		List<String> unresolved = new ArrayList<>();
		for (String name : varList) {
			String value = map.get(name);
			if (value == null) {
				unresolved.add(name);
				continue;
			}
			text = Dtils.replaceVar(text, name, value);
		}
		return new Tuple<String, List<String>>(text, unresolved);
	}

	/**
	 * Time values are taken on each call. With no connection only rf.now and rf.today exist; ids,
	 * session id and email get single quotes, while times and version do not, and the version is
	 * stored under both rf.version and version.
	 */
	public Map<String, String> buildVariableMap(SalesforceConnection scon) {
		Map<String, String> values = Dtils.newMapIgnoreCase();
		values.put("rf.now", TypeUtils.toString(ZonedDateTime.now()));
		values.put("rf.today", TypeUtils.toString(LocalDate.now()));
		if (scon != null) {
			values.put("rf.orgId", "'" + scon.getOrgInfo().getId() + "'");
			values.put("rf.userId", "'" + scon.getActiveSession().getUserId() + "'");
			values.put("rf.sessionId", "'" + scon.getActiveSession().getSessionId() + "'");
			values.put("rf.userEmail", "'" + scon.getActiveSession().getEmail() + "'");
			values.put("rf.version", scon.getActiveSession().getVersion() + "");
			values.put("version", scon.getActiveSession().getVersion() + "");
		}
		return values;
	}

	/**
	 * Rebuilds the full table for every name; custom entries are put last, so a custom variable
	 * named like a built-in one replaces it.
	 */
	private String lookupValue(SalesforceConnection scon, String name) {
		Map<String, String> values = buildVariableMap(scon);
		getCustomVars().forEach(p -> {
			if (Dtils.isBlank(p.getName())) {
				return;
			}

			// Values are kept per connection name, with a null key when there is no connection; a
			// blank value falls back to the default.
			String value = p.getValue(scon == null ? null : scon.getName());
			if (Dtils.isBlank(value)) {
				value = p.getDefaultValue();
			}
			// Quote type yes always adds single quotes, and auto adds them only to non-numeric
			// values, so 42 stays 42 while abc becomes 'abc'. A null value stays null and ends up
			// unresolved.
			if (value != null
					&& (p.getQuoteType().isYes() || (p.getQuoteType().isAuto() && !Dtils.isNumeric(value)))) {
				value = "'" + value + "'";
			}
			values.put(p.getName(), value);
		});
		return values.get(name);
	}

	public Var findVar(String name) {
		return content.getCustomVars().stream().filter(p -> Dtils.emptyIfNull(p.getName()).equals(name)).findAny()
				.orElse(null);
	}

	public VariableManager addVar(Var prop) {
		content.getCustomVars().add(prop);
		saveAndNotify();
		return this;
	}

	public void setVarValue(Var p, String connName, String value) {
		p.setValue(connName, value);
		save();
	}

	public void setVarDefault(Var p, String value) {
		p.setDefaultValue(value);
		save();
	}

	public void save() {
		WorkspaceManager.instance.writeJson(WorkspaceManager.instance.getRealfireVarsPath(), content);
	}

	public void renameVar(Var p, String newName) {
		p.setName(newName);
		save();
	}

	/**
	 * Each line is name=value, with the name trimmed and the value not: a=b=c sets a to b=c, and a
	 * line without = gives an empty value. Unknown names become new variables, and the flag picks
	 * the default or connName's value.
	 */
	public void importVars(String data, String connName, boolean defaultValue) {

		List<String> lines = Arrays.asList(data.split("\n"));

		lines.stream().forEach(line -> {
			String[] pieces = line.split("=", 2);
			// Only the first '=' separates the name from the value; the split always yields at
			// least the name piece.
			if (pieces.length < 1) {
				return;
			}

			Var var = findVar(pieces[0].trim());
			if (var == null) {
				var = new Var().setName(pieces[0].trim());
				content.getCustomVars().add(var);
			}

			String value = pieces.length >= 2 ? pieces[1] : "";
			if (defaultValue) {
				var.setDefaultValue(value);
			} else {
				var.setValue(connName, value);
			}
		});
		saveAndNotify();
	}

	private void saveAndNotify() {
		save();
		EventService.INSTANCE.publish(EventType.Vars_Refreshed);
	}

	/**
	 * Removal is by name, so every variable sharing a selected name is dropped.
	 */
	public void removeVars(List<Var> selectedItems) {
		List<String> names = Dtils.map(selectedItems, p -> p.getName());
		content.setCustomVars(content.getCustomVars().stream().filter(p -> !names.contains(p.getName()))
				.collect(Collectors.toList()));
		saveAndNotify();
	}

	/**
	 * Stores an empty string, which lookupValue treats as blank and replaces with the default.
	 */
	public void clearVarValues(String connName, List<Var> vars) {
		vars.forEach(v -> v.setValue(connName, ""));
		saveAndNotify();
	}

	/**
	 * Here each line's key is a connection name, so prod=1 sets p's value for prod to 1.
	 */
	public void importVarValues(Var p, String data) {
		List<String> lines = Arrays.asList(data.split("\n"));
		lines.stream().forEach(line -> {
			String[] pieces = line.split("=", 2);
			if (pieces.length < 1) {
				return;
			}

			String value = pieces.length >= 2 ? pieces[1] : "";
			p.setValue(pieces[0].trim(), value);
		});

		saveAndNotify();
	}
}
