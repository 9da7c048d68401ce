/*
 * Holds one field's describe data, which Jackson fills while ignoring properties it doesn't know,
 * and works out from it the setup-style type names that UI and data-loading code read. All type
 * predicates go through is(), which compares the describe type string ignoring case.
 * getTypeDerived classifies the field, and getTypeExtended turns that class into a display string
 * with baseLabel; both results are cached in fields. deriveValues clears both caches and fills the
 * namespace, so call it again after changing type, length, precision, references or the flags
 * these methods read. convertValue uses the same predicates to turn raw REST or CSV values into
 * Java types.
 */
package com.raldefen.realfire.internal.connection.model.sobject;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.common.sfdc.model.SobjectFieldSummaryFilterItem;
import com.raldefen.realfire.internal.ui.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One field of an sobject describe (the "fields" entries), with details added from the tooling
 * FieldDefinition and the CustomField metadata. Type names are the describe's, e.g. string,
 * reference, double; the derived and extended types are worked out once by deriveValues.
 */
@Accessors(chain = true)
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class SobjectField extends Component implements UILabelProvider {

	private String sobject;
	private String label;
	private String type;
	private String soapType;
	private String extraTypeInfo;
	private int length;
	private int byteLength;
	private int digits;
	private int precision;
	private int scale;
	private String mask;
	private String maskType;
	private boolean aggregatable;
	private boolean autoNumber;
	private boolean calculated;
	private String calculatedFormula;
	private boolean cascadeDelete;
	private boolean caseSensitive;
	private String compoundFieldName;
	private String controllerName;
	private boolean createable;
	private boolean custom;
	private Object defaultValue;
	private String defaultValueFormula;
	private boolean defaultedOnCreate;
	private boolean dependentPicklist;
	private boolean deprecatedAndHidden;
	private boolean displayLocationInDecimal;
	private boolean encrypted;
	private boolean externalId;
	/**
	 * Kept as the raw deserialised object; getLookupFilterInfo only turns it into a string.
	 */
	public Object filteredLookupInfo;
	private boolean filterable;
	private boolean groupable;
	private boolean highScaleNumber;
	private boolean htmlFormatted;
	private boolean idLookup;
	private String inlineHelpText;
	private boolean nameField;
	private boolean namePointing;
	private boolean nillable;
	private boolean permissionable;
	private List<PicklistValue> picklistValues = new ArrayList<>();
	private boolean polymorphicForeignKey;
	private boolean queryByDistance;
	private String referenceTargetField;
	private List<String> referenceTo = new ArrayList<>();
	private String relationshipName;
	private Integer relationshipOrder;
	private boolean restrictedDelete;
	private boolean restrictedPicklist;
	private boolean searchPrefilterable;
	private boolean sortable;
	private boolean unique;
	private boolean updateable;
	private boolean writeRequiresMasterRead;

	private boolean compactLayoutable;
	private boolean fieldHistoryTracked;
	private boolean indexed;
	private boolean listFilterable;
	private boolean listSortable;
	private boolean listVisible;
	private boolean workflowFilterable;

	private String description;
	private String documentation;
	private String summarizedField;
	private String summaryForeignKey;
	private String summaryOperation;
	private List<SobjectFieldSummaryFilterItem> summaryFilterItems;

	/**
	 * Caches for getTypeDerived and getTypeExtended; null means not yet computed, so deriveValues
	 * resets them to force a new computation.
	 */
	private String typeDerived;
	private String typeExtended;

	/**
	 * Fills in the values derived from the describe: namespace (the prefix of ns__Name__c),
	 * derived and extended type.
	 */
	public SobjectField deriveValues() {
		String n = getName();
		// The name needs two different "__" positions, the first not at index 0. "ns__Amount__c"
		// has the first at 2 and the last at 10, so the namespace becomes "ns". "Amount__c" has
		// only one, and "__x" starts at 0, so neither sets it. An existing namespace is never
		// overwritten.
		if (Dtils.isBlank(getNamespace()) && n != null && n.indexOf("__") > 0 && n.indexOf("__") != n.lastIndexOf("__")) {
			setNamespace(n.substring(0, n.indexOf("__")));
		}
		// Both caches are cleared first. getTypeExtended calls getTypeDerived, so this one call
		// fills both.
		typeDerived = null;
		typeExtended = null;
		getTypeExtended();
		return this;
	}

	/**
	 * The kind of field as setup names it: formula, summary, autonumber, masterdetail, lookup,
	 * longtextarea, richtextarea, else the describe type.
	 */
	public String getTypeDerived() {
		// A null type leaves the value null and uncached. The order of the checks decides ties: an
		// autonumber wins over everything else. A calculated field with a blank formula counts as
		// a summary. An HTML textarea becomes richtextarea before the long-text test, even when it
		// is over 255 long.
		if (typeDerived == null && type != null) {
			if (autoNumber) {
				typeDerived = "autonumber";
			} else if (calculated) {
				typeDerived = Dtils.isNotBlank(calculatedFormula) ? "formula" : "summary";
			} else if (isTypeReference()) {
				typeDerived = isMasterDetail() ? "masterdetail" : "lookup";
			} else if (is("textarea") && htmlFormatted) {
				typeDerived = "richtextarea";
			} else if (isTypeLongText()) {
				typeDerived = "longtextarea";
			} else {
				typeDerived = type;
			}
		}
		return typeDerived;
	}

	/**
	 * The type as setup shows it, e.g. Text(80), Number(16, 2), Lookup(Account), Formula (Text).
	 */
	public String getTypeExtended() {
		if (typeExtended == null && type != null) {
			String refs = String.join(",", referenceTo);
			// getTypeDerived can't be null here, because type is non-null and the method then
			// always sets a value.
			switch (getTypeDerived()) {
			case "autonumber": typeExtended = "Auto Number"; break;
			case "formula": typeExtended = "Formula (" + baseLabel() + ")"; break;
			// The operation is upper-cased, so "sum" gives "Roll-Up Summary (SUM)". A null
			// operation gives just "Roll-Up Summary".
			case "summary": typeExtended = "Roll-Up Summary" + (summaryOperation == null ? "" : " (" + summaryOperation.toUpperCase() + ")"); break;
			// Several targets are joined with commas, e.g. "Master-Detail(Account,Contact)". An
			// empty referenceTo gives "Master-Detail()".
			case "masterdetail": typeExtended = "Master-Detail(" + refs + ")"; break;
			case "lookup": typeExtended = "Lookup(" + refs + ")"; break;
			case "richtextarea": typeExtended = "Rich Text Area(" + length + ")"; break;
			case "longtextarea": typeExtended = "Long Text Area(" + length + ")"; break;
			default: typeExtended = baseLabel();
			}
		}
		return typeExtended;
	}

	/**
	 * Only called when type is non-null; switching on a null string would throw.
	 */
	private String baseLabel() {
		switch (type) {
		case "string": return "Text(" + length + ")";
		case "textarea": return "Text Area(" + length + ")";
		// The first number is digits before the point. Precision 18 and scale 2 give "Number(16,
		// 2)".
		case "double": return "Number(" + (precision - scale) + ", " + scale + ")";
		case "int": return "Number(" + digits + ", 0)";
		case "currency": return "Currency(" + (precision - scale) + ", " + scale + ")";
		case "percent": return "Percent(" + (precision - scale) + ", " + scale + ")";
		case "boolean": return "Checkbox";
		case "datetime": return "Date/Time";
		case "multipicklist": return "Picklist (Multi-Select)";
		case "encryptedstring": return "Text (Encrypted)(" + length + ")";
		case "id": return "Id";
		// Any other type is shown capitalised, so "date" becomes "Date" and "picklist" becomes
		// "Picklist".
		default: return Character.toUpperCase(type.charAt(0)) + type.substring(1);
		}
	}

	private boolean isMasterDetail() {
		// A reference counts as master-detail only when it cascades deletes and has a relationship
		// order. Otherwise it is shown as a lookup.
		return cascadeDelete && relationshipOrder != null;
	}

	private boolean is(String... types) {
		for (String t : types) {
			// equalsIgnoreCase(null) returns false, so every predicate is false when type is null.
			if (t.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	@JsonIgnore
	public boolean isId() {
		return is("id");
	}

	@JsonIgnore
	public boolean isReference() {
		return isTypeReference();
	}

	/**
	 * A value must be given on create: createable, not nillable and not defaulted by the server.
	 */
	@JsonIgnore
	public boolean isRequired() {
		return createable && !nillable && !defaultedOnCreate;
	}

	@JsonIgnore
	public boolean isAuditField() {
		// String.matches needs the whole name to match, and the (?i) flag ignores case.
		// "CreatedDate" matches, but "CreatedDate2" doesn't.
		return getName() != null && getName().matches("(?i)CreatedById|CreatedDate|LastModifiedById|LastModifiedDate|SystemModstamp");
	}

	@JsonIgnore
	public boolean isSystemField() {
		return getName() != null && Utils.isSystemField(getName());
	}

	/**
	 * Not part of an installed package: no namespace, or the org's own.
	 */
	@JsonIgnore
	public boolean isOrgLocal() {
		// The namespace is compared ignoring case. Without a connection, only a blank namespace
		// counts as local.
		return Dtils.isBlank(getNamespace())
				|| (getConnection() != null && getNamespace().equalsIgnoreCase(getConnection().getOrgNamespace()));
	}

	@JsonIgnore
	public boolean isTypeAddress() {
		return is("address");
	}

	@JsonIgnore
	public boolean isTypeBase64() {
		return is("base64");
	}

	@JsonIgnore
	public boolean isTypeBoolean() {
		return is("boolean");
	}

	@JsonIgnore
	public boolean isTypeDate() {
		return is("date");
	}

	@JsonIgnore
	public boolean isTypeDatetime() {
		return is("datetime");
	}

	@JsonIgnore
	public boolean isTypeDouble() {
		return is("double");
	}

	@JsonIgnore
	public boolean isTypeDoubleBased() {
		return is("double", "currency", "percent");
	}

	@JsonIgnore
	public boolean isTypeInteger() {
		return is("int");
	}

	@JsonIgnore
	public boolean isTypeIntBased() {
		return is("int", "long");
	}

	@JsonIgnore
	public boolean isTypeNumberBased() {
		return isTypeDoubleBased() || isTypeIntBased();
	}

	@JsonIgnore
	public boolean isTypeLongText() {
		// Only a textarea longer than 255 counts; exactly 255 stays a plain Text Area.
		return is("textarea") && length > 255;
	}

	@JsonIgnore
	public boolean isTypePicklist() {
		return is("picklist");
	}

	@JsonIgnore
	public boolean isTypeMultiPicklist() {
		return is("multipicklist");
	}

	@JsonIgnore
	public boolean isTypePicklistBased() {
		return is("picklist", "multipicklist", "combobox");
	}

	@JsonIgnore
	public boolean isTypeReference() {
		return is("reference");
	}

	/**
	 * The value is a record id.
	 */
	@JsonIgnore
	public boolean isTypeSfId() {
		return is("id", "reference");
	}

	@JsonIgnore
	public boolean isTypeUrl() {
		return is("url");
	}

	@JsonIgnore
	public boolean isTypeTextBased() {
		// id and reference count as text here, so convertValue keeps an empty string for them
		// instead of returning null.
		return is("string", "textarea", "email", "phone", "url", "encryptedstring", "combobox", "picklist", "multipicklist", "id", "reference");
	}

	/**
	 * C when createable, R always, U when updateable.
	 */
	@JsonIgnore
	public String getCrud() {
		// A createable field that isn't updateable gives "CR"; a read-only one gives just "R".
		return (createable ? "C" : "") + "R" + (updateable ? "U" : "");
	}

	public PicklistValue getPicklistValue(String value) {
		// Compares the value exactly and with case. Returns the first match, or null when none
		// matches or the list is null.
		return picklistValues == null ? null
				: picklistValues.stream().filter(p -> p.getValue() != null && p.getValue().equals(value)).findFirst().orElse(null);
	}

	@JsonIgnore
	public int getPicklistValueCount() {
		return picklistValues == null ? 0 : picklistValues.size();
	}

	@JsonIgnore
	public String getLookupFilterInfo() {
		return filteredLookupInfo == null ? null : String.valueOf(filteredLookupInfo);
	}

	@JsonIgnore
	public String getFieldInfoString() {
		// For example "Amount, Currency(16, 2), required". The type part comes from the cached
		// extended type.
		return label + ", " + getTypeExtended() + (isRequired() ? ", required" : "");
	}

	@Override
	@JsonIgnore
	public String getUILabel() {
		// For example "Account Name (Name)".
		return label + " (" + getName() + ")";
	}

	/**
	 * Turns a value as the REST API or a CSV file gives it into the Java type of this field:
	 * LocalDate, ZonedDateTime, Integer, Double or Boolean; other values stay as they are.
	 */
	public Object convertValue(Object value) {
		// An empty string becomes null only for non-text types, so a blank CSV cell clears a
		// number or date but stays "" for a string field.
		if (value == null || (value instanceof String && ((String) value).isEmpty() && !isTypeTextBased())) {
			return null;
		}
		// Checked in this order; a type none of the branches accepts returns the value unchanged.
		if (isTypeDate()) {
			return TypeUtils.toDate(value);
		} else if (isTypeDatetime()) {
			return TypeUtils.toDateTime(value);
		} else if (isTypeIntBased()) {
			return TypeUtils.toInteger(value);
		} else if (isTypeDoubleBased()) {
			return TypeUtils.toDouble(value);
		} else if (isTypeBoolean()) {
			return TypeUtils.toBoolean(value);
		}
		return value;
	}
}
