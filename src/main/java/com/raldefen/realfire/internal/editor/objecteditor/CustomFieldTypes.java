/*
 * Holds the fixed tables of the new-field editor. TYPES maps each metadata type value to the name
 * shown, USED lists per shown name the type-bound attributes that type needs, and FIELDS defines
 * every editable column together with the metadata property it is written to. The Type column's
 * picklist is TYPES, so the table shows the shown names and FieldAttribute.toValue turns them back
 * into metadata values. getTypeAttributes inverts USED into the attributes to clear per type. USED
 * is keyed by shown names, so a key that doesn't match a TYPES value exactly is never looked up.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.ColumnType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The custom field types (metadata value to shown name), the attributes a new field is edited
 * with, and per type the type-bound attributes that don't apply to it.
 */
public class CustomFieldTypes {

	/**
	 * Arguments alternate key and value, metadata value first. The shown names must stay distinct,
	 * since toValue returns the first key whose shown text matches.
	 */
	private static final Map<String, String> TYPES = Dtils.mapOf("Text", "Text", "TextArea", "Text Area",
			"LongTextArea", "Text Area (Long)", "Html", "Text Area (Rich)", "EncryptedText", "Text (Encrypted)",
			"Number", "Number", "Currency", "Currency", "Percent", "Percent", "Checkbox", "Checkbox", "Date", "Date",
			"DateTime", "Date/Time", "Time", "Time", "Email", "Email", "Phone", "Phone", "Url", "URL", "Picklist",
			"Picklist", "MultiselectPicklist", "Picklist (Multi-Select)", "Lookup", "Lookup", "MasterDetail",
			"Master/Detail", "AutoNumber", "Auto Number", "Location", "Geolocation", "Formula", "Formula");

	/** The attributes each shown type uses, beside the common ones. */
	private static final Map<String, List<String>> USED = Dtils.mapOf("Text", Dtils.listOf("Length"),
			"Text Area (Long)", Dtils.listOf("Length", "Visible Lines"), "Text Area (Rich)",
			Dtils.listOf("Length", "Visible Lines"), "Text (Encrypted)", Dtils.listOf("Length", "Mask Char", "Mask Type"),
			"Number", Dtils.listOf("Precision", "Scale"), "Currency", Dtils.listOf("Precision", "Scale"), "Percent",
			Dtils.listOf("Precision", "Scale"), "Picklist", Dtils.listOf("Picklist Value Set", "Picklist Values"),
			"Picklist (Multi-Select)", Dtils.listOf("Picklist Value Set", "Picklist Values", "Visible Lines"),
			"Lookup", Dtils.listOf("Reference To", "Child Field Label", "Child Field Api"), "Master/Detail",
			Dtils.listOf("Reference To", "Child Field Label", "Child Field Api"), "Auto Number", Dtils.listOf("Display Format"),
			"Geolocation", Dtils.listOf("Scale", "Display Location In Decimal"), "Formula",
			Dtils.listOf("Formula", "Formula Return Type", "Formula Treat Blank As", "Precision", "Scale"));

	/**
	 * The names here are the keys of MetadataBase's attribute map and the entries of USED, so
	 * renaming one means renaming it everywhere. An attribute with a null property, such as
	 * Formula Return Type, is shown and editable but skipped by toMetadata.
	 */
	private static final List<FieldAttribute> FIELDS = Dtils.listOf(
			new FieldAttribute("Label", "label", ColumnType.text, 150).setRequired(true),
			new FieldAttribute("API Name", "fullName", ColumnType.text, 150).setRequired(true),
			new FieldAttribute("Type", "type", ColumnType.text, 130).setPicklist(TYPES).setRequired(true),
			new FieldAttribute("Length", "length", ColumnType.int_, 70),
			new FieldAttribute("Precision", "precision", ColumnType.int_, 70),
			new FieldAttribute("Scale", "scale", ColumnType.int_, 70),
			new FieldAttribute("Visible Lines", "visibleLines", ColumnType.int_, 70),
			new FieldAttribute("Required", "required", ColumnType.boolean_, 70),
			new FieldAttribute("Unique", "unique", ColumnType.boolean_, 70),
			new FieldAttribute("External Id", "externalId", ColumnType.boolean_, 70),
			new FieldAttribute("Default Value", "defaultValue", ColumnType.text, 100),
			new FieldAttribute("Picklist Value Set", "valueSet", ColumnType.text, 120),
			new FieldAttribute("Reference To", "referenceTo", ColumnType.text, 120),
			new FieldAttribute("Child Field Label", "relationshipLabel", ColumnType.text, 120),
			new FieldAttribute("Child Field Api", "relationshipName", ColumnType.text, 120),
			new FieldAttribute("Display Format", "displayFormat", ColumnType.text, 120),
			new FieldAttribute("Formula", "formula", ColumnType.text, 200),
			new FieldAttribute("Formula Return Type", null, ColumnType.text, 100)
					.setPicklist(Dtils.mapOf("Text", "Text", "Number", "Number", "Currency", "Currency", "Percent",
							"Percent", "Checkbox", "Checkbox", "Date", "Date", "DateTime", "DateTime", "Time", "Time")),
			new FieldAttribute("Formula Treat Blank As", "formulaTreatBlanksAs", ColumnType.text, 100)
					.setPicklist(Dtils.mapOf("BlankAsBlank", "Blank", "BlankAsZero", "Zero")),
			new FieldAttribute("Mask Char", "maskChar", ColumnType.text, 70)
					.setPicklist(Dtils.mapOf("asterisk", "*", "X", "X")),
			new FieldAttribute("Mask Type", "maskType", ColumnType.text, 90).setPicklist(Dtils.mapOf("all", "All",
					"creditCard", "Credit Card", "ssn", "SSN", "lastFour", "Last Four", "sin", "SIN", "nino", "NINO")),
			new FieldAttribute("Display Location In Decimal", "displayLocationInDecimal", ColumnType.boolean_, 90),
			new FieldAttribute("Description", "description", ColumnType.text, 200),
			new FieldAttribute("Help Text", "inlineHelpText", ColumnType.text, 200));

	public static List<FieldAttribute> getFields() {
		return FIELDS;
	}

	/**
	 * Per shown type, the type-bound attributes of the other types, cleared when that type is
	 * chosen.
	 */
	public static Map<String, List<String>> getTypeAttributes() {
		// A LinkedHashMap keeps the result in the order the TYPES values are iterated.
		Map<String, List<String>> result = new LinkedHashMap<>();
		List<String> all = new ArrayList<>();
		// Collects each type-bound attribute once, in order of first appearance; the contains
		// check drops repeats such as Precision, which Number, Currency, Percent and Formula
		// share.
		USED.values().forEach(attrs -> attrs.stream().filter(a -> !all.contains(a)).forEach(all::add));
		for (String type : TYPES.values()) {
			List<String> attrs = new ArrayList<>(all);
			// A type missing from USED, such as Checkbox or Date, removes nothing, so every
			// type-bound attribute is cleared for it. For Number, only Precision and Scale are
			// removed, leaving Length, Visible Lines, the picklist, lookup, formula, mask and
			// location attributes to clear.
			attrs.removeAll(Dtils.firstNotNull(USED.get(type), Dtils.emptyList()));
			result.put(type, attrs);
		}
		return result;
	}
}
