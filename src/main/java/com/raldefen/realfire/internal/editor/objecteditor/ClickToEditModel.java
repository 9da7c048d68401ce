/*
 * Holds the settings of a click-to-edit value: its list of strings, the multi-select and required
 * flags, and a title. Each setter returns the same instance, so calls can be chained.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import java.util.ArrayList;
import java.util.List;

public class ClickToEditModel {

    private List<String> values = new ArrayList<>();
    private boolean multiSelect;
    private boolean required;
    private String title;
    public boolean getMultiSelect() {
        return multiSelect;
    }
    public ClickToEditModel setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        return this;
    }
    public boolean getRequired() {
        return required;
    }
    public ClickToEditModel setRequired(boolean required) {
        this.required = required;
        return this;
    }
    public List<String> getValues() {
        return values;
    }
    public ClickToEditModel setValues(List<String> values) {
        this.values = values;
        return this;
    }
    
    @Override
    public String toString() {
        // Reports only the number of values. For example, three values give "Click to Edit (3
        // values)".
        return "Click to Edit (" + values.size() + " values)";
    }
    public ClickToEditModel setTitle(String title) {
        this.title = title;
        return this;
    }
}
