/*
 * Labels combo entries with each connection's name; the picker reference is stored but not used
 * for the text.
 */
package com.raldefen.realfire.internal.connection;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class ConnectionLabelProvider extends ColumnLabelProvider {

    final ConnectionComboPicker picker;

    ConnectionLabelProvider(ConnectionComboPicker picker) {
        this.picker = picker;
    }

    /**
     * This overload leaves picker null.
     */
    ConnectionLabelProvider(ConnectionCombo combo) {
        this.picker = null;
    }

    @Override
    public String getText(Object element) {
        // Any element that is not a SalesforceConnection fails this cast.
        SalesforceConnection sc = ((SalesforceConnection) element);
        return sc.getName();
    }
}
