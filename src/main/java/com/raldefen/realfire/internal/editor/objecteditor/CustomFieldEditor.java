/*
 * Holds the attributes of a custom field being edited as named values in the base class, and
 * reacts to each write by adjusting related attributes. Every write, including base-class calls to
 * putAttribute, goes through withAttribute. That method derives the API name from the label and
 * the child API name from the child label. On a type change it clears the attributes listed for
 * that type and fills in defaults. When a Metadata model is filled, applyProperty turns the
 * picklist value set into a ValueSet built from the local picklist model, and parseEnum swaps in
 * the formula return type for a formula field's type.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomValue;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.ValueSet;
import com.sforce.soap.metadata.ValueSetValuesDefinition;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CustomFieldEditor extends MetadataBase {
	/**
	 * Local model for custom picklist values: getAttribute hands out this same instance, and
	 * buildValueSetDefinition later reads it, so edits made through the returned model end up in
	 * the generated value set.
	 */
	private ClickToEditModel picklistValues = new ClickToEditModel();

	public CustomFieldEditor() {
		// New fields start as Text with length 255, the same length the Type branch of
		// withAttribute sets for Text.
		super(CustomField.class, Dtils.mapOf("Type", "Text", "Length", 255));
	}

	@Override
	public Object getAttribute(String name) {
		// The local picklist model is returned only for single or multi-select picklists whose
		// value set is exactly "Custom Values"; any other case falls through to the stored
		// attribute. The title is refreshed from the current label on each call.
		if (name.equals("Picklist Values")) {
			// makes sure local model is updated
			if ((isPicklist() || isMultiSelectPicklist()) && "Custom Values".equals(getPicklistValueSet())) {
				picklistValues.setTitle(getLabel());
				return picklistValues;
			}
		}

		return super.getAttribute(name);
	}

	public CustomFieldEditor withAttribute(String name, Object value) {
		// The value is stored first, so the checks below read the new value. The setters they call
		// route back into this method; for example, Type set to Formula re-enters with "Formula
		// Return Type", which matches none of these branches.
		super.putAttribute(name, value);

		if (name.equals("Label")) {
			if (Dtils.isNotBlank(getLabel())) {
				// Every label change overwrites the API name, unlike the child API name below,
				// which is only filled while blank.
				setApiName(toApiName(TypeUtils.toString(getLabel()), true));
			}
		}

		if (name.equals("Child Field Label")) {
			// Because this only fills a blank child API name, a name the user entered survives
			// later edits to the child label.
			if (Dtils.isBlank(getChildFieldApi()) && Dtils.isNotBlank(value)) {
				setChildFieldApi(toApiName(TypeUtils.toString(getChildFieldLabel()), false));				
			}
		}
		
		if (name.equals("Type")) {
			// Type is already stored, so this clears the attributes listed for the new type before
			// the defaults below are written, and those defaults are not wiped.
			clearDependentAttributes();
			if (!isLongTextArea() && !isRichTextArea()) {
				if (isText()) {
					setLength(255);
				} else if (isMultiSelectPicklist()) {
					setVisibleLines(5);
				} else if (isGeolocation()) {
					setScale(5);
					setDisplayLocationInDecimal(true);
				} else if (isTextEncrypted()) {
					setLength(175);
					setMaskChar("*");
					setMaskType("All");
				} else if (isAutoNumber()) {
					setAutoNumberDefaults();
				} else if (isCurrency() || isNumber() || isPercent()) {
					// Precision and scale default to 18 and 2 only when no precision is present
					// after clearing.
					if (Dtils.isBlank(getPrecision())) {
						setPrecision(18);
						setScale(2);
					}
				} else if (isFormula()) {
					withAttribute("Formula Return Type", "Text");
				}
			} else {
				// Long and rich text areas get length 32768 with precision and scale cleared, plus
				// 10 visible lines.
				resetNumericSize(32768);
				setVisibleLines(10);
			}
		}

		return this;
	}


	public boolean isFormula() {
		return typeIs("Formula");
	}

	private void setDisplayLocationInDecimal(boolean value) {
		withAttribute("Display Location In Decimal", value);
	}

	public boolean isTextEncrypted() {
		return typeIs("Text (Encrypted)");
	}

	void setVisibleLines(Integer lines) {
		withAttribute("Visible Lines", lines);
	}

	public boolean isNumber() {
		return typeIs("Number");
	}

	public boolean isPercent() {
		return typeIs("Percent");
	}

	public String getPrecision() {
		return getString("Precision");
	}

	public String getDefaultValue() {
		return getString("Default Value");
	}

	public void setDefaultValue(String value) {
		withAttribute("Default Value", value);
	}

	public boolean isBoolean() {
		// Both the "Boolean" and "Checkbox" type names count as boolean.
		if (typeIs("Boolean") || typeIs("Checkbox")) {
			return true;
		}

		return false;
	}

	public boolean isCurrency() {
		return typeIs("Currency");
	}

	/**
	 * Only attributes that currently hold a value are written, and each write goes through
	 * withAttribute, so a cleared attribute with its own rule runs that rule too.
	 */
	private void clearDependentAttributes() {
		for (String attr : UiUtils.nullSafe(CustomFieldTypes.getTypeAttributes().get(getType()))) {
			if (getAttribute(attr) != null) {
				System.out.println("Setting field to null " + attr);
				withAttribute(attr, null);
			}
		}
	}

	private void setAutoNumberDefaults() {
		// An existing display format is kept; otherwise it becomes a prefix plus "-{0000000}". The
		// prefix is the upper-cased object name, with "OBJ" as the fallback, cut by firstChars to
		// 3.
		if (Dtils.isBlank(getDisplayFormat())) {
			setDisplayFormat(buildAutoNumberPrefix() + "-{0000000}");
		}

		// Auto numbers carry no length, precision or scale, so all three are cleared.
		setLength(null);
		setPrecision(null);
		setScale(null);
	}

	private String buildAutoNumberPrefix() {
		return Dtils.firstChars(Dtils.firstNotBlank(getObjectName(), "OBJ").toUpperCase(), 3);
	}

	private CustomFieldEditor setDisplayFormat(String value) {
		return withAttribute("Display Format", value);
	}

	private Object getDisplayFormat() {
		return getAttribute("Display Format");
	}

	public boolean isText() {
		return typeIs("Text");
	}

	public boolean isPicklist() {
		return typeIs("Picklist");
	}

	public boolean isMultiSelectPicklist() {
		return typeIs("Picklist (Multi-Select)");
	}

	public boolean isGeolocation() {
		return typeIs("Geolocation");
	}

	public boolean isAutoNumber() {
		return typeIs("Auto Number");
	}

	public boolean isMasterDetail() {
		return typeIs("Master/Detail");
	}

	public boolean isLongTextArea() {
		return typeIs("Text Area (Long)");
	}

	public boolean isRichTextArea() {
		return typeIs("Text Area (Rich)");
	}

	public boolean isRequired() {
		return getBoolean("Required");
	}

	private boolean typeIs(String type) {
		// The literal is the receiver, so a missing type gives false rather than an exception, and
		// case is ignored.
		return type.equalsIgnoreCase(getType());
	}

	public String getType() {
		return TypeUtils.toString(getAttribute("Type"));
	}

	public void resetNumericSize(Integer length) {
		setLength(length);
		setPrecision(null);
		setScale(null);
	}

	public void setLength(Integer length) {
		withAttribute("Length", length);
	}

	public void setPrecision(Integer length) {
		withAttribute("Precision", length);
	}

	public void setScale(Integer length) {
		withAttribute("Scale", length);
	}

	public CustomFieldEditor setObjectName(String value) {
		withAttribute("Object", value);
		return this;
	}

	public String getObjectName() {
		return getString("Object");
	}

	public String getMaskChar() {
		return getString("Mask Char");
	}

	public CustomFieldEditor setMaskChar(String maskChar) {
		withAttribute("Mask Char", maskChar);
		return this;
	}

	public String getMaskType() {
		return getString("Mask Type");
	}

	public String getFormulaTreatBlankAs() {
		return getString("Formula Treat Blank As");
	}

	public CustomFieldEditor setFormulaTreatBlankAs(String formulaTreatBlankAs) {
		withAttribute("Formula Treat Blank As", formulaTreatBlankAs);
		return this;
	}

	public CustomFieldEditor setMaskType(String maskType) {
		withAttribute("Mask Type", maskType);
		return this;
	}
	
	public String getChildFieldLabel() {
		return getString("Child Field Label");
	}

	public String getChildFieldApi() {
		return getString("Child Field Api");
	}
	
	public CustomFieldEditor setChildFieldApi(String value) {
		withAttribute("Child Field Api", value);
		return this;
	}

	public String getPicklistValueSet() {
		return getString("Picklist Value Set");
	}
	
	@Override
	protected void applyProperty(Metadata model, PropertyDescriptor descriptor, FieldAttribute fa, Object value) {
		// A non-blank value set becomes a ValueSet: "Custom Values" in any case builds an inline
		// definition from the local model, and any other value is used as a value set name. Blank
		// values and every other attribute go to the base class.
		if (fa.getName().equals("Picklist Value Set") && Dtils.isNotBlank(value)) {
			ValueSet x = new ValueSet();
			if ("Custom Values".equalsIgnoreCase(TypeUtils.toString(value))) {
				x.setValueSetDefinition(buildValueSetDefinition());
			} else {
				x.setValueSetName(TypeUtils.toString(value));
			}
			((CustomField) model).setValueSet(x);
		} else {
			super.applyProperty(model, descriptor, fa, value);
		}
	}
	
	@Override
	protected Enum parseEnum(FieldAttribute fa, Class aClass, String value) {
		// For a formula field the type enum is parsed from "Formula Return Type" by the base
		// parser. All other values use Enum.valueOf, which throws IllegalArgumentException unless
		// the text is an exact constant name.
		if (fa.getName().equals("Type")) {
			if (isFormula()) {
				return super.parseEnum(fa, aClass, getString("Formula Return Type"));
			}
		}
		return Enum.valueOf(aClass, value);
	}

	private ValueSetValuesDefinition buildValueSetDefinition() {
		if (picklistValues == null) {
			return null;
		} else {
			// Multi-select lists are sorted in place with a comparator keyed on each value, so the
			// model keeps the new order as well.
			if (picklistValues.getMultiSelect()) {
				picklistValues.getValues().sort(TypeUtils.compare(x -> x));
			}
			
			List<CustomValue> customValues = new ArrayList<>();
			for (int i = 0; i < picklistValues.getValues().size(); i++) {
				CustomValue cv = new CustomValue();
				// Each value serves as both full name and label, and every value is active.
				cv.setFullName(picklistValues.getValues().get(i));
				cv.setLabel(picklistValues.getValues().get(i));
				cv.setIsActive(true);

				// Only the first value is marked default, and only when the model is required.
				// Example: multi-select and required with ["b","a"] sorts to ["a","b"] and makes
				// "a" the default.
				if (picklistValues.getRequired() && i == 0) {
					cv.setDefault(true);
				}

				customValues.add(cv);
			}
			ValueSetValuesDefinition def = new ValueSetValuesDefinition();
			def.setValue(customValues.toArray(new CustomValue[customValues.size()]));
			return def;
		}
	}

	public Integer getVisibleLines() {
		return TypeUtils.toInteger(getString("Visible Lines"));
	}

	public String getObject() {
		return getString("Object");
	}
	
	/**
	 * Deep-clones through the JSON mapper, then gives the copy a random UUID so it never shares
	 * the original's id.
	 */
	public CustomFieldEditor copyWithNewId() {
		return (CustomFieldEditor) ((CustomFieldEditor) JsonMapper.INSTANCE.deepClone(this))
				.setId(UUID.randomUUID().toString());
	}

	@Override
	public Object putAttribute(String attr, Object value) {
		// Routing base-class writes through withAttribute applies the label, child label and type
		// rules to them too; the result is this editor.
		return withAttribute(attr, value);
	}
}
