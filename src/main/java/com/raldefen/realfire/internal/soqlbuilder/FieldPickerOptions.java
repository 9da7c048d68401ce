/*
 * Holds the settings that a FieldSelector and FieldPickerDialog read: whether one or many fields
 * may be picked, whether relationships are offered, which fields are shown, the connection mode,
 * and the change and done callbacks. Setters return this so calls chain, as in new
 * FieldPickerOptions().setOnChange(r).setIncludeRelationships(true).
 */
package com.raldefen.realfire.internal.soqlbuilder;

import com.raldefen.realfire.internal.connection.ConnectionMode;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.function.Predicate;

public class FieldPickerOptions {

    /**
     * Defaults to many. Every other flag starts false and every reference starts null.
     */
    private boolean multiple = true;
    private boolean includeRelationships;
    /**
     * SoqlBuilderDialog passes its buildSoql here, so the query text follows each selection
     * change.
     */
    private Runnable onChange;
    /**
     * When this is left null, FieldPickerDialog fills it with its own okPressed.
     */
    private Runnable onDone;
    private Predicate<SobjectField> fieldFilter;
    private boolean showDeprecated;
    private boolean showReadOnly;
    private ConnectionMode mode;

    /**
     * Read by FieldPickerDialog: when true, OK is accepted with no field selected.
     */
    private boolean optional;

    public boolean isIncludeRelationships() {
        return includeRelationships;
    }

    public FieldPickerOptions setIncludeRelationships(boolean includeRelationships) {
        this.includeRelationships = includeRelationships;
        return this;
    }

    public Runnable getOnChange() {
        return onChange;
    }

    public FieldPickerOptions setOnChange(Runnable onChange) {
        this.onChange = onChange;
        return this;
    }

    public Runnable getOnDone() {
        return onDone;
    }

    public FieldPickerOptions setOnDone(Runnable onDone) {
        this.onDone = onDone;
        return this;
    }

    public Predicate<SobjectField> getFieldFilter() {
        return fieldFilter;
    }

    public FieldPickerOptions setFieldFilter(Predicate<SobjectField> fieldFilter) {
        this.fieldFilter = fieldFilter;
        return this;
    }

    public boolean isShowDeprecated() {
        return showDeprecated;
    }

    public FieldPickerOptions setShowDeprecated(boolean showDeprecated) {
        this.showDeprecated = showDeprecated;
        return this;
    }

    public boolean isShowReadOnly() {
        return showReadOnly;
    }

    public FieldPickerOptions setShowReadOnly(boolean showReadOnly) {
        this.showReadOnly = showReadOnly;
        return this;
    }

    public ConnectionMode getMode() {
        return mode;
    }

    public FieldPickerOptions setMode(ConnectionMode mode) {
        this.mode = mode;
        return this;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public FieldPickerOptions setMultiple(boolean multiple) {
        this.multiple = multiple;
        return this;
    }

    public boolean isOptional() {
        return optional;
    }
}
