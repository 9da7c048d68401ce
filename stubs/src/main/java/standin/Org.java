// Part of the stand-in Salesforce org (see OrgServer): the in-memory org, loaded from a data file
// (standin/org.json): its schema, records, passwords, metadata components and debug log bodies,
// with the describes, DML and metadata retrieve/deploy that the server answers from it.
package standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataType;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.MetadataWithContent;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.parser.XmlOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

class Org {
	static final ObjectMapper JSON = new ObjectMapper();
	static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx").withZone(ZoneOffset.UTC);
	private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ012345";
	/**
	 * Summary fields always describe as double here; the org gives a roll-up summary the type of
	 * its result, such as currency or date.
	 */
	private static final Map<String, String> FIELD_TYPES = Map.ofEntries(Map.entry("Checkbox", "boolean"), Map.entry("Currency", "currency"),
			Map.entry("Date", "date"), Map.entry("DateTime", "datetime"), Map.entry("Time", "time"), Map.entry("Email", "email"),
			Map.entry("EncryptedText", "encryptedstring"), Map.entry("Number", "double"), Map.entry("Percent", "percent"),
			Map.entry("Phone", "phone"), Map.entry("Url", "url"), Map.entry("Picklist", "picklist"),
			Map.entry("MultiselectPicklist", "multipicklist"), Map.entry("TextArea", "textarea"), Map.entry("LongTextArea", "textarea"),
			Map.entry("Html", "textarea"), Map.entry("Lookup", "reference"), Map.entry("MasterDetail", "reference"),
			Map.entry("Hierarchy", "reference"), Map.entry("Location", "location"), Map.entry("Summary", "double"));
	private static final Pattern ELEMENT = Pattern.compile("<(members|name)>([^<]*)</\\1>");

	final Map<String, Object> info;
	final Map<String, String> passwords;
	final Map<String, Map<String, Object>> limits;
	final Map<String, String> logBodies;
	final List<Map<String, Object>> components;
	final Map<String, Type> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Map<String, Object>> byId = new HashMap<>();
	private final Map<String, String> ruleIds = new HashMap<>();
	private long counter = 1000;

	/** An object of the schema: its fields in describe order, child relationships by name, records. */
	static class Type {
		final String name;
		final Map<String, Object> def;
		final List<Field> fields = new ArrayList<>();
		final Map<String, Field> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		final Map<String, Field> byRelationship = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		final Map<String, Field> children = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		final List<Map<String, Object>> rows = new ArrayList<>();

		Type(Map<String, Object> def) {
			this.name = (String) def.get("name");
			this.def = def;
		}

		boolean flag(String key) {
			return Boolean.TRUE.equals(def.get(key));
		}

		String keyPrefix() {
			return (String) def.get("keyPrefix");
		}

		/** Its list views: id, developerName, label and query. */
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> listViews() {
			return (List<Map<String, Object>>) def.getOrDefault("listViews", List.of());
		}

		void add(Field f) {
			fields.add(f);
			byName.put(f.name, f);
			if (f.relationshipName() != null)
				byRelationship.put(f.relationshipName(), f);
		}
	}

	/** A field as the data file defines it (name, type, label, length, required, referenceTo, ...). */
	static class Field {
		final String name, type;
		final Type owner;
		final Map<String, Object> def;

		Field(Type owner, Map<String, Object> def) {
			this.owner = owner;
			this.def = def;
			this.name = (String) def.get("name");
			this.type = (String) def.get("type");
		}

		boolean flag(String key) {
			return Boolean.TRUE.equals(def.get(key));
		}

		String relationshipName() {
			return (String) def.get("relationshipName");
		}

		@SuppressWarnings("unchecked")
		List<String> referenceTo() {
			return (List<String>) def.getOrDefault("referenceTo", new ArrayList<>());
		}

		boolean isId() {
			return type.equals("id") || type.equals("reference");
		}

		boolean isNumber() {
			return List.of("int", "double", "currency", "percent").contains(type);
		}

		boolean isDate() {
			return type.equals("date") || type.equals("datetime");
		}

		boolean writable() {
			return !flag("system") && !flag("calculated");
		}
	}

	/** A refused call: the API's status code and message. */
	static class SfError extends RuntimeException {
		private static final long serialVersionUID = 1L;

		final String code;

		SfError(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	@SuppressWarnings("unchecked")
	Org(InputStream in) throws IOException {
		Map<String, Object> data = JSON.readValue(in, new TypeReference<Map<String, Object>>() {
		});
		info = (Map<String, Object>) data.get("org");
		passwords = (Map<String, String>) data.get("passwords");
		limits = (Map<String, Map<String, Object>>) data.get("limits");
		logBodies = (Map<String, String>) data.get("logBodies");
		components = (List<Map<String, Object>>) data.get("metadata");
		for (Map<String, Object> def : (List<Map<String, Object>>) data.get("objects")) {
			Type t = new Type(def);
			types.put(t.name, t);
			t.add(new Field(t, system("Id", "id", null)));
			for (Map<String, Object> f : (List<Map<String, Object>>) def.get("fields"))
				t.add(new Field(t, f));
			t.add(new Field(t, system("IsDeleted", "boolean", null)));
			for (String who : List.of("Created", "LastModified")) {
				t.add(new Field(t, system(who + "Date", "datetime", null)));
				t.add(new Field(t, system(who + "ById", "reference", who + "By")));
			}
			t.add(new Field(t, system("SystemModstamp", "datetime", null)));
		}
		for (Type t : types.values()) {
			for (Field f : t.fields) {
				for (String target : f.referenceTo()) {
					Type parent = types.get(target);
					if (parent != null && f.def.get("childRelationship") != null)
						parent.children.put((String) f.def.get("childRelationship"), f);
				}
			}
		}
		String admin = ((List<Map<String, Object>>) ((Map<String, Object>) data.get("records")).get("User")).get(0).get("Id").toString();
		((Map<String, List<Map<String, Object>>>) data.get("records")).forEach((name, rows) -> rows.forEach(r -> {
			r.putIfAbsent("IsDeleted", false);
			r.putIfAbsent("CreatedById", admin);
			r.putIfAbsent("LastModifiedById", admin);
			r.putIfAbsent("SystemModstamp", r.get("LastModifiedDate"));
			insert(types.get(name), r);
		}));
		// ListView records of the objects' list views
		Map<String, Object> created = record(admin);
		for (Type t : types.values())
			for (Map<String, Object> v : t.listViews())
				insert(types.get("ListView"), map("Id", v.get("id"), "Name", v.get("label"), "DeveloperName", v.get("developerName"),
						"SobjectType", t.name, "IsSoqlCompatible", true, "IsDeleted", false, "CreatedDate", created.get("CreatedDate"),
						"CreatedById", admin, "LastModifiedDate", created.get("CreatedDate"), "LastModifiedById", admin,
						"SystemModstamp", created.get("CreatedDate")));
		syncCode();
	}

	private static Map<String, Object> system(String name, String type, String relationship) {
		Map<String, Object> def = new LinkedHashMap<>();
		def.put("name", name);
		def.put("type", type);
		def.put("system", true);
		if (relationship != null) {
			def.put("referenceTo", List.of("User"));
			def.put("relationshipName", relationship);
		}
		return def;
	}

	private void insert(Type t, Map<String, Object> r) {
		t.rows.add(r);
		byId.put(r.get("Id").toString().substring(0, 15), r);
	}

	Type type(String name) {
		Type t = types.get(name);
		if (t == null)
			throw new SfError("INVALID_TYPE", "sObject type '" + name + "' is not supported.");
		return t;
	}

	Map<String, Object> record(String id) {
		return id == null || id.length() < 15 ? null : byId.get(id.substring(0, 15));
	}

	Type typeOf(String id) {
		for (Type t : types.values())
			if (id != null && id.startsWith(t.keyPrefix()))
				return t;
		throw new SfError("MALFORMED_ID", "malformed id " + id);
	}

	Map<String, Object> userByName(String username) {
		return types.get("User").rows.stream().filter(u -> username.equalsIgnoreCase((String) u.get("Username"))).findFirst()
				.orElse(null);
	}

	/** An 18-character id: the 15-character id and its case checksum. */
	static String id(String prefix, long n) {
		String id = prefix + String.format("%012d", n);
		StringBuilder sb = new StringBuilder(id);
		for (int i = 0; i < 3; i++) {
			int flags = 0;
			for (int j = 0; j < 5; j++) {
				char c = id.charAt(i * 5 + j);
				if (c >= 'A' && c <= 'Z')
					flags |= 1 << j;
			}
			sb.append(ID_CHARS.charAt(flags));
		}
		return sb.toString();
	}

	String newId(String prefix) {
		return id(prefix, ++counter);
	}

	static boolean blank(Object value) {
		return value == null || value.toString().isBlank();
	}

	/** A map of the given keys and values, in that order; values may be null. */
	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	static String now() {
		return DATETIME.format(Instant.now());
	}

	// ---- DML

	Map<String, Object> create(String typeName, Map<String, Object> values, String userId) {
		// No validation rule, workflow rule or Apex trigger of the metadata runs on create, update
		// or delete here, and the user id only fills the audit fields; a Salesforce org runs them
		// and checks the user's object and field permissions.
		Type t = type(typeName);
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("Id", newId(t.keyPrefix()));
		// Writable checkboxes start false whatever default the field defines; the org starts a
		// checkbox at its defined default value.
		for (Field f : t.fields)
			if (f.type.equals("boolean") && f.writable())
				r.put(f.name, false);
		apply(t, r, values, null);
		List<String> missing = t.fields.stream().filter(f -> f.flag("required") && f.writable() && blank(r.get(f.name)))
				.map(f -> f.name).collect(Collectors.toList());
		if (!missing.isEmpty())
			throw new SfError("REQUIRED_FIELD_MISSING", "Required fields are missing: " + missing);
		r.put("IsDeleted", false);
		r.put("CreatedDate", now());
		r.put("CreatedById", userId);
		stamp(r, userId);
		insert(t, r);
		return r;
	}

	Map<String, Object> update(String id, Map<String, Object> values, List<String> fieldsToNull, String userId) {
		Map<String, Object> r = live(id);
		Type t = typeOf(id);
		Map<String, Object> copy = new LinkedHashMap<>(r);
		apply(t, copy, values, fieldsToNull);
		for (Field f : t.fields)
			if (f.flag("required") && f.writable() && blank(copy.get(f.name)))
				throw new SfError("REQUIRED_FIELD_MISSING", "Required fields are missing: [" + f.name + "]");
		r.putAll(copy);
		stamp(r, userId);
		return r;
	}

	/**
	 * Only this record is marked deleted and its children stay, master-detail ones too; the org
	 * deletes master-detail children with their parent.
	 */
	void delete(String id, String userId) {
		Map<String, Object> r = live(id);
		r.put("IsDeleted", true);
		stamp(r, userId);
	}

	private Map<String, Object> live(String id) {
		Map<String, Object> r = record(id);
		if (r == null)
			throw new SfError(id == null || id.length() < 15 ? "MALFORMED_ID" : "INVALID_CROSS_REFERENCE_KEY",
					"invalid cross reference id " + id);
		if (Boolean.TRUE.equals(r.get("IsDeleted")))
			throw new SfError("ENTITY_IS_DELETED", "entity is deleted");
		return r;
	}

	private void stamp(Map<String, Object> r, String userId) {
		r.put("LastModifiedDate", now());
		r.put("SystemModstamp", r.get("LastModifiedDate"));
		r.put("LastModifiedById", userId);
	}

	private void apply(Type t, Map<String, Object> r, Map<String, Object> values, List<String> fieldsToNull) {
		values.forEach((name, value) -> {
			if (name.equalsIgnoreCase("Id") || name.equalsIgnoreCase("attributes"))
				return;
			Field f = t.byName.get(name);
			if (f == null)
				throw new SfError("INVALID_FIELD", "No such column '" + name + "' on entity '" + t.name + "'.");
			if (!f.writable())
				throw new SfError("INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to create/update fields: " + f.name + ".");
			r.put(f.name, convert(f, value));
		});
		if (fieldsToNull != null)
			fieldsToNull.forEach(name -> apply(t, r, Collections.singletonMap(name, null), null));
		// Apart from this Name, calculated fields never get a value because no formula is
		// evaluated here, while the org computes formula fields' values.
		if (t.byName.containsKey("Name") && t.byName.get("Name").flag("calculated"))
			r.put("Name", Stream.of(r.get("FirstName"), r.get("LastName")).filter(v -> !blank(v)).map(String::valueOf)
					.collect(Collectors.joining(" ")));
		// a field naming the type of the record another field refers to (SetupEntityAccess.SetupEntityType)
		for (Field f : t.fields)
			if (f.def.get("typeOf") != null && r.get((String) f.def.get("typeOf")) != null)
				r.put(f.name, typeOf(r.get((String) f.def.get("typeOf")).toString()).name);
	}

	/** A value given as text or JSON in the field's stored form. */
	private Object convert(Field f, Object value) {
		if (value == null || value.toString().isEmpty())
			return null;
		String text = value.toString();
		try {
			switch (f.type) {
			case "boolean":
				return Boolean.valueOf(text);
			case "int":
				return new BigDecimal(text).intValueExact();
			case "double":
			case "currency":
			case "percent":
				return new BigDecimal(text).doubleValue();
			case "date":
				return LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text).toString();
			case "datetime":
				return DATETIME.format(instant(text));
			case "reference":
				// Any known record is accepted, whatever its object and even when it is deleted;
				// the org refuses an id whose object is not in the field's referenceTo, or whose
				// record is deleted.
				if (record(text) == null)
					throw new SfError("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id " + text);
				return id(text);
			default:
				Object length = f.def.get("length");
				if (length instanceof Number && text.length() > ((Number) length).intValue())
					throw new SfError("STRING_TOO_LONG", f.name + ": data value too large: " + text);
				return text;
			}
		} catch (RuntimeException e) {
			if (e instanceof SfError)
				throw e;
			throw new SfError("INVALID_TYPE_ON_FIELD_IN_RECORD", f.name + ": value not of required type: " + text);
		}
	}

	/** The 18-character form of a known id. */
	private String id(String id) {
		return record(id).get("Id").toString();
	}

	static Instant instant(String text) {
		if (text.length() == 10)
			return LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant();
		String iso = text.replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
		return OffsetDateTime.parse(iso.endsWith("Z") || iso.matches(".*[+-]\\d\\d:\\d\\d$") ? iso : iso + "Z").toInstant();
	}

	// ---- describes, in the REST API's JSON shape

	Map<String, Object> summary(Type t, String version) {
		Map<String, Object> d = new LinkedHashMap<>();
		boolean custom = t.name.endsWith("__c");
		d.put("name", t.name);
		d.put("label", t.def.getOrDefault("label", t.name));
		d.put("labelPlural", t.def.getOrDefault("labelPlural", t.name));
		d.put("keyPrefix", t.keyPrefix());
		d.put("custom", custom);
		d.put("customSetting", false);
		// Every object gets these same capability flags; the org sets them per object, and User,
		// for example, is not deletable there.
		for (String key : List.of("createable", "updateable", "deletable", "undeletable", "mergeable"))
			d.put(key, true);
		for (String key : List.of("queryable", "retrieveable", "searchable", "layoutable", "triggerable", "replicateable", "mruEnabled"))
			d.put(key, true);
		for (String key : List.of("activateable", "deprecatedAndHidden", "feedEnabled", "hasSubtypes", "isSubtype"))
			d.put(key, false);
		String base = "/services/data/v" + version + "/sobjects/" + t.name;
		d.put("urls", map("sobject", base, "describe", base + "/describe", "rowTemplate", base + "/{ID}"));
		return d;
	}

	Map<String, Object> describe(Type t, String version) {
		Map<String, Object> d = summary(t, version);
		d.put("fields", t.fields.stream().map(this::describe).collect(Collectors.toList()));
		List<Map<String, Object>> children = new ArrayList<>();
		for (Type other : types.values()) {
			for (Field f : other.fields) {
				if (!f.referenceTo().contains(t.name))
					continue;
				Map<String, Object> c = new LinkedHashMap<>();
				c.put("childSObject", other.name);
				c.put("field", f.name);
				c.put("relationshipName", f.def.get("childRelationship"));
				// Always false, even for master-detail children, which the org describes with
				// cascadeDelete true.
				c.put("cascadeDelete", false);
				c.put("restrictedDelete", false);
				c.put("deprecatedAndHidden", false);
				children.add(c);
			}
		}
		d.put("childRelationships", children);
		Map<String, Object> master = new LinkedHashMap<>();
		master.put("name", "Master");
		master.put("developerName", "Master");
		// Only the master record type is described, even for objects whose metadata defines record
		// types; the org lists each available one.
		master.put("recordTypeId", "012000000000000AAA");
		for (String key : List.of("active", "available", "defaultRecordTypeMapping", "master"))
			master.put(key, true);
		d.put("recordTypeInfos", List.of(master));
		return d;
	}

	private Map<String, Object> describe(Field f) {
		Map<String, Object> d = new LinkedHashMap<>();
		boolean system = f.flag("system");
		d.put("name", f.name);
		d.put("label", f.def.getOrDefault("label", f.name.equals("Id") ? f.owner.def.getOrDefault("label", f.owner.name) + " ID" : f.name));
		d.put("type", f.type);
		d.put("soapType", soapType(f.type));
		d.put("length", f.def.getOrDefault("length", 0));
		d.put("byteLength", ((Number) f.def.getOrDefault("length", f.isId() ? 18 : 0)).intValue() * 3);
		d.put("precision", f.def.getOrDefault("precision", 0));
		d.put("scale", f.def.getOrDefault("scale", 0));
		d.put("digits", f.def.getOrDefault("digits", 0));
		d.put("custom", f.name.endsWith("__c"));
		d.put("calculated", f.flag("calculated"));
		d.put("nillable", !f.flag("required") && !system && !f.type.equals("boolean"));
		d.put("createable", f.writable());
		d.put("updateable", f.writable());
		d.put("defaultedOnCreate", system || f.type.equals("boolean"));
		d.put("nameField", f.flag("nameField"));
		d.put("unique", f.flag("unique"));
		// Always false whatever the field's definition; the org marks fields defined as external
		// ids true.
		d.put("externalId", false);
		d.put("idLookup", f.type.equals("id") || f.flag("unique") || f.flag("nameField"));
		// Every textarea is unfilterable here; the org filters on short text areas and refuses
		// only long and rich ones.
		d.put("filterable", !f.type.equals("textarea"));
		d.put("sortable", !f.type.equals("textarea") && !f.type.equals("multipicklist"));
		d.put("groupable", !f.type.equals("textarea") && !f.isNumber() && !f.type.equals("datetime"));
		d.put("aggregatable", !f.type.equals("textarea"));
		d.put("permissionable", !system && !f.flag("required"));
		d.put("referenceTo", f.referenceTo());
		d.put("relationshipName", f.relationshipName());
		d.put("polymorphicForeignKey", f.referenceTo().size() > 1);
		d.put("cascadeDelete", false);
		d.put("restrictedPicklist", false);
		d.put("dependentPicklist", false);
		d.put("htmlFormatted", false);
		d.put("defaultValue", null);
		d.put("inlineHelpText", f.def.get("inlineHelpText"));
		@SuppressWarnings("unchecked")
		List<String> values = (List<String>) f.def.getOrDefault("picklistValues", new ArrayList<>());
		d.put("picklistValues", values.stream().map(v -> {
			Map<String, Object> pv = new LinkedHashMap<>();
			// Each picklist value is described as active and none as the default; the org reports
			// each value's own active and default settings.
			pv.put("active", true);
			pv.put("defaultValue", false);
			pv.put("label", v);
			pv.put("validFor", null);
			pv.put("value", v);
			return pv;
		}).collect(Collectors.toList()));
		return d;
	}

	private static String soapType(String type) {
		switch (type) {
		case "id":
		case "reference":
			return "tns:ID";
		case "boolean":
			return "xsd:boolean";
		case "int":
			return "xsd:int";
		case "double":
		case "currency":
		case "percent":
			return "xsd:double";
		case "date":
			return "xsd:date";
		case "datetime":
			return "xsd:dateTime";
		default:
			return "xsd:string";
		}
	}

	// ---- metadata components: {type, id, fullName, file, content, meta}

	List<Map<String, Object>> components(String type) {
		if (type.equals("CustomField"))
			return customFields();
		if (type.equals("ValidationRule") || type.equals("WorkflowRule"))
			return rules(MetadataType.valueOf(type));
		if (type.equals("ListView"))
			return listViews();
		return components.stream().filter(c -> type.equals(c.get("type"))).collect(Collectors.toList());
	}

	Map<String, Object> component(String type, String fullName) {
		return components(type).stream().filter(c -> fullName.equalsIgnoreCase((String) c.get("fullName"))).findFirst().orElse(null);
	}

	/**
	 * The custom fields of the schema's objects that their object's component describes, as CustomField
	 * components (Object.Field__c): their element in the object file and that element as a file of its own.
	 */
	private List<Map<String, Object>> customFields() {
		List<Map<String, Object>> fields = new ArrayList<>();
		for (Type t : types.values()) {
			Map<String, Object> object = component("CustomObject", t.name);
			for (Field f : t.fields) {
				Matcher m = Pattern.compile("(?s)<fields>\\s*<fullName>" + Pattern.quote(f.name) + "</fullName>(.*?)</fields>")
						.matcher(object == null ? "" : (String) object.get("content"));
				if (!f.name.endsWith("__c") || !m.find())
					continue;
				fields.add(child("CustomField", f.def.computeIfAbsent("id", k -> newId("00N")), t.name + "." + f.name, object.get("file"),
						m.group(), m.group(1)));
			}
		}
		return fields;
	}

	/**
	 * The validation or workflow rules of the object and workflow files, as ValidationRule or WorkflowRule
	 * components (Object.Rule): their element in the parent's file and that element as a file of its own.
	 */
	private List<Map<String, Object>> rules(MetadataType type) {
		List<Map<String, Object>> rules = new ArrayList<>();
		String tag = type.getInfo().getXmlTag();
		for (Map<String, Object> parent : components(type.getParent().name())) {
			Matcher m = Pattern.compile("(?s)<" + tag + ">\\s*<fullName>([^<]*)</fullName>(.*?)</" + tag + ">")
					.matcher((String) parent.get("content"));
			while (m.find()) {
				String fullName = parent.get("fullName") + "." + m.group(1);
				String id = ruleIds.computeIfAbsent(type + ":" + fullName, k -> newId(type == MetadataType.ValidationRule ? "03d" : "01Q"));
				rules.add(child(type.name(), id, fullName, parent.get("file"), m.group(), m.group(2)));
			}
		}
		return rules;
	}

	/** The objects' list views as ListView components (Object.View) of their object's file: label and columns of the query. */
	private List<Map<String, Object>> listViews() {
		List<Map<String, Object>> views = new ArrayList<>();
		for (Type t : types.values()) {
			for (Map<String, Object> v : t.listViews()) {
				Matcher select = Pattern.compile("(?is)^SELECT\\s+(.*?)\\s+FROM\\s").matcher((String) v.get("query"));
				StringBuilder body = new StringBuilder();
				for (String column : select.find() ? select.group(1).split("\\s*,\\s*") : new String[0])
					if (!column.equalsIgnoreCase("Id"))
						body.append("<columns>").append(column).append("</columns>");
				body.append("<filterScope>Everything</filterScope><label>").append(Soap.escape((String) v.get("label"))).append("</label>");
				views.add(child("ListView", v.get("id"), t.name + "." + v.get("developerName"), "objects/" + t.name + ".object",
						"<listViews><fullName>" + v.get("developerName") + "</fullName>" + body + "</listViews>", body.toString()));
			}
		}
		return views;
	}

	/** A component that is an element of its parent's file (Parent.Name): that element and the component's own file. */
	private static Map<String, Object> child(String type, Object id, String fullName, Object file, String element, String body) {
		Map<String, Object> c = map("type", type, "id", id, "fullName", fullName, "file", file, "element", element);
		c.put("content", "<" + type + " xmlns=\"" + MetadataUtils.NAMESPACE + "\"><fullName>" + fullName.substring(fullName.indexOf('.') + 1)
				+ "</fullName>" + body + "</" + type + ">");
		return c;
	}

	/** The component as the metadata API's object: its file read as XML, or its -meta.xml plus content. */
	Metadata read(Map<String, Object> c) {
		try {
			Class<? extends Metadata> cls = Class.forName("com.sforce.soap.metadata." + c.get("type")).asSubclass(Metadata.class);
			String meta = (String) c.get("meta");
			Metadata m = MetadataUtils.readMetadata(meta != null ? meta : (String) c.get("content"), cls);
			if (meta != null && m instanceof MetadataWithContent)
				((MetadataWithContent) m).setContent(((String) c.get("content")).getBytes(StandardCharsets.UTF_8));
			m.setFullName((String) c.get("fullName"));
			return m;
		} catch (ClassNotFoundException e) {
			throw new SfError("INVALID_TYPE", "Unknown type name '" + c.get("type") + "'");
		}
	}

	/** A retrieve's zip, the components in it and the names not found. */
	static class Retrieved {
		byte[] zip;
		final List<Map<String, Object>> found = new ArrayList<>();
		final List<String> missing = new ArrayList<>();
	}

	/** A zip of the components named by type (member "*" for all), with a package.xml. */
	Retrieved retrieve(Map<String, List<String>> members, boolean singlePackage) throws IOException {
		String root = singlePackage ? "" : "unpackaged/";
		Retrieved r = new Retrieved();
		StringBuilder pkg = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Package xmlns=\"" + MetadataUtils.NAMESPACE + "\">\n");
		members.forEach((type, names) -> {
			pkg.append("    <types>\n");
			for (String name : names) {
				pkg.append("        <members>").append(Soap.escape(name)).append("</members>\n");
				if (name.equals("*")) {
					r.found.addAll(components(type));
				} else if (component(type, name) != null) {
					r.found.add(component(type, name));
				} else {
					r.missing.add("Entity of type '" + type + "' named '" + name + "' cannot be found");
				}
			}
			pkg.append("        <name>").append(Soap.escape(type)).append("</name>\n    </types>\n");
		});
		pkg.append("    <version>").append(MetadataUtils.API_VERSION).append("</version>\n</Package>\n");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			put(zip, root + "package.xml", pkg.toString());
			Map<Object, String> elements = new TreeMap<>();
			for (Map<String, Object> c : r.found) {
				if (c.containsKey("element")) {
					elements.merge(c.get("file"), (String) c.get("element"), (a, b) -> a + "\n    " + b);
					continue;
				}
				put(zip, root + c.get("file"), (String) c.get("content"));
				if (c.get("meta") != null)
					put(zip, root + c.get("file") + "-meta.xml", (String) c.get("meta"));
			}
			// retrieved fields, rules and list views come in their parent's file, unless the parent itself is retrieved
			for (Map.Entry<Object, String> e : elements.entrySet()) {
				String parent = MetadataUtils.getMetadataTypeFromFile((String) e.getKey()).name();
				if (r.found.stream().noneMatch(c -> e.getKey().equals(c.get("file")) && !c.containsKey("element")))
					put(zip, root + e.getKey(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + parent + " xmlns=\"" + MetadataUtils.NAMESPACE
							+ "\">\n    " + e.getValue() + "\n</" + parent + ">\n");
			}
		}
		r.zip = bytes.toByteArray();
		return r;
	}

	private static void put(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	/**
	 * Deploys a zip: its files update the components of the same path or add new ones,
	 * destructiveChanges*.xml deletes. Returns per component {type, fullName, file, problem,
	 * created, deleted}; nothing changes when checkOnly is set or a component fails.
	 */
	List<Map<String, Object>> deploy(byte[] zipBytes, boolean checkOnly, String userId) throws IOException {
		Map<String, String> files = new TreeMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				if (!e.isDirectory())
					files.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		}
		String root = files.keySet().stream().filter(n -> n.endsWith("package.xml")).findFirst()
				.map(n -> n.substring(0, n.length() - "package.xml".length())).orElse("");
		List<Map<String, Object>> outcome = new ArrayList<>();
		List<Runnable> changes = new ArrayList<>();
		files.forEach((name, text) -> {
			String path = name.startsWith(root) ? name.substring(root.length()) : name;
			if (path.equals("package.xml") || path.endsWith("-meta.xml") && files.containsKey(name.substring(0, name.length() - 9)))
				return;
			if (path.matches("destructiveChanges(Pre|Post)?\\.xml")) {
				destructive(text, outcome, changes);
				return;
			}
			String file = path.endsWith("-meta.xml") ? path.substring(0, path.length() - 9) : path;
			MetadataType type = MetadataUtils.getMetadataTypeFromFile(file);
			Map<String, Object> c = components.stream().filter(x -> file.equalsIgnoreCase((String) x.get("file"))).findFirst().orElse(null);
			Map<String, Object> next = c == null ? new LinkedHashMap<>() : new LinkedHashMap<>(c);
			Map<String, Object> res = result(type == null ? "" : type.name(), type == null ? file : MetadataUtils.getFullNameFromFile(file), file);
			outcome.add(res);
			if (type == null) {
				res.put("problem", "Unknown type for file " + path);
				return;
			}
			next.putIfAbsent("type", type.name());
			next.putIfAbsent("fullName", res.get("fullName"));
			next.putIfAbsent("file", file);
			next.putIfAbsent("id", newId(types.containsKey(type.name()) ? types.get(type.name()).keyPrefix()
					: components(type.name()).stream().map(x -> x.get("id").toString().substring(0, 3)).findFirst().orElse("000")));
			next.put("content", text);
			if (files.containsKey(name + "-meta.xml"))
				next.put("meta", files.get(name + "-meta.xml"));
			CustomField[] fields;
			try {
				fields = type == MetadataType.CustomObject ? MetadataUtils.readMetadata(text, CustomObject.class).getFields() : new CustomField[0];
				if (type == MetadataType.CustomObject || type == MetadataType.Workflow)
					next.put("content", merge(type.name(), c != null ? (String) c.get("content")
							: "<" + type + " xmlns=\"" + MetadataUtils.NAMESPACE + "\"/>", text));
				// Only checks that the file reads as its metadata type, so Apex code is stored
				// without compiling and no tests run; the org compiles deployed Apex and rejects
				// code that fails.
				read(next);
			} catch (RuntimeException | ReflectiveOperationException | IOException e) {
				res.put("problem", e.getMessage());
				return;
			}
			res.put("created", c == null);
			changes.add(() -> {
				next.put("lastModifiedDate", now());
				next.put("lastModifiedById", userId);
				if (c == null)
					components.add(next);
				else
					c.putAll(next);
				if (types.containsKey((String) next.get("fullName")))
					for (CustomField f : fields)
						if (f.getFullName().endsWith("__c"))
							putField(types.get((String) next.get("fullName")), f);
			});
		});
		if (!checkOnly && outcome.stream().noneMatch(r -> r.containsKey("problem"))) {
			changes.forEach(Runnable::run);
			syncCode();
		}
		return outcome;
	}

	/**
	 * An object or workflow file with a deployed one merged in, as the org merges a deployed CustomObject or
	 * Workflow: the named children it holds (fields, list views, rules, ...) are added or replace theirs, its
	 * other values replace the old.
	 */
	private static String merge(String type, String current, String deployed) throws ReflectiveOperationException, IOException {
		Class<? extends Metadata> cls = Class.forName("com.sforce.soap.metadata." + type).asSubclass(Metadata.class);
		Metadata object = MetadataUtils.readMetadata(current, cls);
		Metadata update = MetadataUtils.readMetadata(deployed, cls);
		for (java.lang.reflect.Field set : cls.getDeclaredFields()) {
			set.setAccessible(true);
			if (!set.getName().endsWith("__is_set") || !set.getBoolean(update))
				continue;
			String name = set.getName().substring(0, 1).toUpperCase() + set.getName().substring(1, set.getName().length() - 8);
			Method get = cls.getMethod("get" + name);
			Object value = get.invoke(update);
			if (value instanceof Metadata[]) {
				Map<String, Metadata> named = new TreeMap<>();
				for (Metadata m : Stream.concat(Stream.of((Metadata[]) get.invoke(object)), Stream.of((Metadata[]) value)).toArray(Metadata[]::new))
					named.put(m.getFullName(), m);
				value = named.values().toArray((Object[]) java.lang.reflect.Array.newInstance(get.getReturnType().getComponentType(), 0));
			}
			cls.getMethod("set" + name, get.getReturnType()).invoke(object, value);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XmlOutputStream out = new XmlOutputStream(bytes, "    ");
		out.setPrefix("", MetadataUtils.NAMESPACE);
		out.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		out.startDocument();
		object.write(new QName(MetadataUtils.NAMESPACE, type), out, new TypeMapper());
		out.endDocument();
		out.close();
		return bytes.toString(StandardCharsets.UTF_8).replaceAll(" xsi:type=\"\\w+\"", "");
	}

	/** A deployed custom field joins its object's describe, in place of the field of its name. */
	private void putField(Type t, CustomField cf) {
		String type = cf.getType() == null ? "Text" : cf.getType().name();
		Map<String, Object> def = map("name", cf.getFullName(), "type", FIELD_TYPES.getOrDefault(type, "string"),
				"label", cf.getLabel() == null ? cf.getFullName() : cf.getLabel(),
				"required", cf.getRequired(), "unique", cf.getUnique(), "inlineHelpText", cf.getInlineHelpText(),
				"calculated", cf.getFormula() != null || type.equals("AutoNumber"));
		if (cf.getLength() > 0)
			def.put("length", cf.getLength());
		if (cf.getPrecision() > 0) {
			def.put("precision", cf.getPrecision());
			def.put("scale", cf.getScale());
		}
		if (cf.getReferenceTo() != null) {
			def.put("referenceTo", List.of(cf.getReferenceTo()));
			def.put("relationshipName", cf.getFullName().replaceFirst("__c$", "__r"));
			if (cf.getRelationshipName() != null)
				def.put("childRelationship", cf.getRelationshipName() + "__r");
		}
		if (cf.getValueSet() != null && cf.getValueSet().getValueSetDefinition() != null)
			def.put("picklistValues", Stream.of(cf.getValueSet().getValueSetDefinition().getValue()).map(v -> v.getFullName()).collect(Collectors.toList()));
		Field old = t.byName.get(cf.getFullName());
		Field f = new Field(t, def);
		if (old != null) {
			def.put("id", old.def.get("id"));
			t.fields.set(t.fields.indexOf(old), f);
			t.byRelationship.values().remove(old);
			types.values().forEach(parent -> parent.children.values().remove(old));
		} else {
			t.fields.add(t.fields.indexOf(t.byName.get("IsDeleted")), f);
		}
		t.byName.put(f.name, f);
		if (f.relationshipName() != null)
			t.byRelationship.put(f.relationshipName(), f);
		if (f.def.get("childRelationship") != null && types.containsKey(cf.getReferenceTo()))
			types.get(cf.getReferenceTo()).children.put((String) f.def.get("childRelationship"), f);
	}

	private void destructive(String xml, List<Map<String, Object>> outcome, List<Runnable> changes) {
		List<String> names = new ArrayList<>();
		Matcher m = ELEMENT.matcher(xml);
		while (m.find()) {
			if (m.group(1).equals("members")) {
				names.add(m.group(2));
				continue;
			}
			for (String name : names) {
				Map<String, Object> c = component(m.group(2), name);
				Runnable field = m.group(2).equals("CustomField") ? deleteField(name) : null;
				Map<String, Object> res = result(m.group(2), name, c != null ? (String) c.get("file")
						: field != null ? "objects/" + name.substring(0, name.indexOf('.')) + ".object" : "");
				res.put("deleted", true);
				outcome.add(res);
				if (field != null)
					changes.add(field);
				else if (c == null)
					res.put("problem", "No " + m.group(2) + " named: " + name + " found");
				else
					changes.add(() -> components.remove(c));
			}
			names.clear();
		}
	}

	/**
	 * The deletion of a custom field of the schema (Object.Field__c): its values, its relationships and
	 * its fields element in the object's component go with it; null when there is no such field.
	 */
	private Runnable deleteField(String fullName) {
		String[] names = fullName.split("\\.", 2);
		Type t = types.get(names[0]);
		Field f = t == null || names.length < 2 ? null : t.byName.get(names[1]);
		if (f == null || !f.name.endsWith("__c"))
			return null;
		// The field and its values are removed at once; the org keeps a deleted custom field for a
		// while so that it can be undeleted.
		return () -> {
			t.fields.remove(f);
			t.byName.remove(f.name);
			if (f.relationshipName() != null)
				t.byRelationship.remove(f.relationshipName());
			types.values().forEach(parent -> parent.children.values().remove(f));
			t.rows.forEach(r -> r.remove(f.name));
			Map<String, Object> object = component("CustomObject", t.name);
			if (object != null)
				object.put("content", ((String) object.get("content"))
						.replaceAll("(?s)\\s*<fields>\\s*<fullName>" + Pattern.quote(f.name) + "</fullName>.*?</fields>", ""));
		};
	}

	private static Map<String, Object> result(String type, String fullName, String file) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("type", type);
		r.put("fullName", fullName);
		r.put("file", file);
		return r;
	}

	/** ApexClass and ApexTrigger records mirror the code components. */
	private void syncCode() {
		for (String type : List.of("ApexClass", "ApexTrigger")) {
			Type t = types.get(type);
			t.rows.forEach(r -> r.put("IsDeleted", true));
			for (Map<String, Object> c : components(type)) {
				Map<String, Object> r = record((String) c.get("id"));
				if (r == null) {
					r = new LinkedHashMap<>();
					r.put("Id", c.get("id"));
					r.put("CreatedDate", c.getOrDefault("lastModifiedDate", now()));
					r.put("CreatedById", types.get("User").rows.get(0).get("Id"));
					insert(t, r);
				}
				Matcher version = Pattern.compile("<apiVersion>([^<]*)</apiVersion>").matcher(String.valueOf(c.get("meta")));
				String body = (String) c.get("content");
				r.put("Name", c.get("fullName"));
				r.put("Body", body);
				r.put("ApiVersion", version.find() ? Double.valueOf(version.group(1)) : null);
				// Active even when the component's -meta.xml sets another status, as an inactive
				// trigger's does; the org's record carries the status the file sets.
				r.put("Status", "Active");
				r.put("IsDeleted", false);
				r.put("LastModifiedDate", c.getOrDefault("lastModifiedDate", r.get("CreatedDate")));
				r.put("LastModifiedById", c.getOrDefault("lastModifiedById", r.get("CreatedById")));
				r.put("SystemModstamp", r.get("LastModifiedDate"));
				if (type.equals("ApexClass"))
					r.put("LengthWithoutComments", body.replaceAll("(?s)/\\*.*?\\*/|//[^\n]*", "").length());
				else
					r.put("TableEnumOrId", c.get("object"));
			}
		}
	}
}
