/*
 * Fluent options for ConnectionComboPicker: placeholder text for an empty choice, and whether only
 * connected connections may be listed.
 */
package com.raldefen.realfire.internal.connection;

public class ConnectionPickerOptions {

    public String placeholderText = "Select a Connection";

    public boolean required;

    public ConnectionPickerOptions setPlaceholderText(String placeholderText) {
        this.placeholderText = placeholderText;
        return this;
    }

    public boolean isRequired() {
        return required;
    }

    public ConnectionPickerOptions setRequired(boolean required) {
        this.required = required;
        return this;
    }
}
