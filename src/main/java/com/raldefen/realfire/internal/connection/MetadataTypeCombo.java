/*
 * Read-only combo listing every non-deprecated MetadataType name in alphabetical order; the
 * selection is read back by converting the text with valueOf.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class MetadataTypeCombo extends Combo {

    private MetadataType type;

    public MetadataTypeCombo(Composite panel, MetadataType type) {
        super(panel, SWT.BORDER | SWT.READ_ONLY);
        this.type = type;

        populateItems();
    }

    private void populateItems() {
        setItems(Utils.toStringArray(Arrays.asList(MetadataType.values()).stream()
                .filter(x -> !x.isDeprecated())
                .map(x -> x.name()).sorted().collect(Collectors.toList())));
        // A null type shows "CustomField" at first.
        setText(type == null ? "CustomField" : type.name());
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    public MetadataType getSelectedType() {
        // Throws IllegalArgumentException if the text is not an enum constant name.
        return MetadataType.valueOf(getText());
    }

    public void setSelectedType(MetadataType type) {
        // A null type throws NullPointerException here.
        setText(type.name());
    }
}
