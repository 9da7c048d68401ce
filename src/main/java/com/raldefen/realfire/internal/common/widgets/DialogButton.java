/*
 * Immutable description of a MessageDialog2 button. It holds the label, whether the button is the
 * default, and an action that receives the button and returns whether the dialog should close.
 */
package com.raldefen.realfire.internal.common.widgets;

import java.util.function.Function;

public class DialogButton {
    private String label;
    private Function<DialogButton, Boolean> action;
    private boolean defaultButton;

    public DialogButton(String label, Function<DialogButton, Boolean> action) {
        this(label, action, false);
    }

    public DialogButton(String label, Function<DialogButton, Boolean> action, boolean defaultButton) {
        this.label = label;
        this.action = action;
        this.defaultButton = defaultButton;
    }

    public String getLabel() {
        return label;
    }

    public Function<DialogButton, Boolean> getAction() {
        return action;
    }

    public boolean isDefaultButton() {
        return defaultButton;
    }
}
