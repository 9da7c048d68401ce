/*
 * Stores a metadata entry as a map from attribute display names to loose values and builds the
 * typed metadata bean from it. The map starts as a copy of the defaults the subclass passes.
 * Callers fill it, call normalize to trim text and derive the API name, then call toMetadata with
 * the attribute list. toMetadata follows each dotted property path by reflection and hands the
 * last step to applyProperty, which converts the value to the setter's type. Subclasses may
 * override applyProperty and parseEnum to change how values are set.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.sforce.soap.metadata.Metadata;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * A metadata entry edited as attributes keyed by display name, turned into the metadata bean by
 * toMetadata. Deploy errors are kept per entry and are not copied by a clone.
 */
public abstract class MetadataBase {
	/**
	 * Each instance gets a fresh random id, which setId can overwrite; getKey returns it, and
	 * NewFieldDialog matches rows by it.
	 */
	private String id = UUID.randomUUID().toString();
	private Map<String, Object> attributes = new LinkedHashMap<>();
	private transient Class<? extends Metadata> metadataClass;
	private transient List<String> errors = new ArrayList<>();

	protected MetadataBase(Class<? extends Metadata> metadataClass, Map<String, Object> defaults) {
		this.metadataClass = metadataClass;
		// The defaults are copied entry by entry, so later puts leave the caller's map unchanged.
		attributes.putAll(defaults);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Object putAttribute(String name, Object value) {
		return attributes.put(name, value);
	}

	public Object getValue(String name) {
		return getAttribute(name);
	}

	public void setValue(String name, Object value) {
		putAttribute(name, value);
	}

	public String getString(String name) {
		return TypeUtils.toString(getAttribute(name));
	}

	public boolean getBoolean(String name) {
		// Anything toBoolean does not turn into TRUE, null included, reads as false.
		return Boolean.TRUE.equals(TypeUtils.toBoolean(getAttribute(name)));
	}

	@JsonIgnore
	public String getLabel() {
		return getString("Label");
	}

	@JsonIgnore
	public String getApiName() {
		return getString("API Name");
	}

	public void setApiName(String apiName) {
		putAttribute("API Name", apiName);
	}

	@JsonIgnore
	public String getKey() {
		return id;
	}

	public MetadataBase setId(String id) {
		this.id = id;
		return this;
	}

	public List<String> getErrors() {
		return errors;
	}

	/**
	 * One error a line; blank clears them.
	 */
	public void setErrors(String errors) {
		// Splits on LF or CRLF and drops blank lines, so "a\r\n\r\nb" gives [a, b]; a blank string
		// gives a new empty list.
		this.errors = Dtils.isBlank(errors) ? new ArrayList<>()
				: Arrays.stream(errors.split("\\r?\\n")).filter(Dtils::isNotBlank).collect(Collectors.toList());
	}

	/**
	 * Trims text values and derives a blank API name from the label.
	 */
	public void normalize() {
		new ArrayList<>(attributes.keySet()).forEach(name -> {
			if (getAttribute(name) instanceof String) {
				attributes.put(name, ((String) getAttribute(name)).trim());
			}
		});
		// Runs after trimming, so a label of only spaces derives nothing, and an API name that is
		// already set is never replaced.
		if (Dtils.isBlank(getApiName()) && Dtils.isNotBlank(getLabel())) {
			setApiName(toApiName(getLabel(), true));
		}
	}

	/**
	 * "My Field 2" gives My_Field_2, with __c appended when custom. Characters other than letters
	 * and digits become single underscores; a leading digit gets an X before it.
	 */
	public static String toApiName(String label, boolean custom) {
		if (Dtils.isBlank(label)) {
			return label;
		}
		// Trace: " My Field 2 " trims to "My Field 2" and becomes "My_Field_2"; "a--b!" becomes
		// "a_b_" and then "a_b" once the outer underscores are stripped.
		String name = label.trim().replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_+|_+$", "");
		// "2nd Field" becomes "2nd_Field" and then "X2nd_Field"; a label made only of symbols
		// leaves the name empty and skips this step.
		if (!name.isEmpty() && Character.isDigit(name.charAt(0))) {
			name = "X" + name;
		}
		return custom ? name + "__c" : name;
	}

	/**
	 * A new bean of the metadata class with every non-blank attribute that names a property.
	 */
	public Metadata toMetadata(List<FieldAttribute> fields) {
		try {
			Metadata model = metadataClass.getDeclaredConstructor().newInstance();
			for (FieldAttribute fa : fields) {
				Object value = getAttribute(fa.getName());
				// An attribute with no property or with a blank value leaves the bean's own
				// default in place.
				if (fa.getProperty() == null || Dtils.isBlank(value)) {
					continue;
				}
				String[] path = fa.getProperty().split("\\.");
				Object target = model;
				// Every segment but the last names a nested bean. It is read, and if null it is
				// created with its no-argument constructor and stored back. So for
				// nameField.label, nameField is created once, and later attributes on the same
				// path reuse it.
				for (int i = 0; i < path.length - 1; i++) {
					PropertyDescriptor d = descriptor(target.getClass(), path[i]);
					Object next = d.getReadMethod().invoke(target);
					if (next == null) {
						next = d.getPropertyType().getDeclaredConstructor().newInstance();
						d.getWriteMethod().invoke(target, next);
					}
					target = next;
				}
				// The last target is cast to Metadata, so a nested bean on a dotted path must be a
				// Metadata subclass.
				applyProperty((Metadata) target, descriptor(target.getClass(), path[path.length - 1]), fa, value);
			}
			return model;
		} catch (ReflectiveOperationException | IntrospectionException e) {
			throw SysEx.handle(e);
		}
	}

	private static PropertyDescriptor descriptor(Class<?> beanClass, String property) throws IntrospectionException {
		// Only properties with a setter match; a missing one throws IntrospectionException, which
		// toMetadata rethrows through SysEx.handle.
		return Arrays.stream(Introspector.getBeanInfo(beanClass).getPropertyDescriptors())
				.filter(d -> d.getName().equals(property) && d.getWriteMethod() != null).findFirst()
				.orElseThrow(() -> new IntrospectionException(beanClass.getSimpleName() + " has no property " + property));
	}

	/**
	 * Converts the value to the property's type and sets it; picklist texts become their metadata
	 * values.
	 */
	protected void applyProperty(Metadata model, PropertyDescriptor descriptor, FieldAttribute fa, Object value) {
		Class<?> type = descriptor.getPropertyType();
		Object converted;
		if (type.isEnum()) {
			// The shown text is first mapped back through the attribute's picklist, so parseEnum
			// receives the metadata value rather than the label.
			converted = parseEnum(fa, type, fa.toValue(TypeUtils.toString(value)));
		} else if (type == boolean.class || type == Boolean.class) {
			converted = TypeUtils.toBoolean(value);
		} else if (type == int.class || type == Integer.class) {
			converted = TypeUtils.toInteger(value);
		} else if (type == double.class || type == Double.class) {
			converted = TypeUtils.toDouble(value);
		} else if (type == String.class) {
			converted = fa.toValue(TypeUtils.toString(value));
		} else {
			converted = value;
		}
		// A null cannot be passed to a primitive setter by reflection, so the property is skipped
		// and keeps its default.
		if (converted == null && type.isPrimitive()) {
			return;
		}
		try {
			descriptor.getWriteMethod().invoke(model, converted);
		} catch (ReflectiveOperationException e) {
			throw SysEx.handle(e);
		}
	}

	protected Enum parseEnum(FieldAttribute fa, Class aClass, String value) {
		// Enum.valueOf needs the exact constant name and throws IllegalArgumentException for any
		// other text.
		return Enum.valueOf(aClass, value);
	}
}
