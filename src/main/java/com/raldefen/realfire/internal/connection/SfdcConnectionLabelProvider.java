/*
 * Labels SfdcConnectionCombo entries with the connection name; the combo reference is stored but
 * not used for the text.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.sfdc.SfdcConn;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class SfdcConnectionLabelProvider extends ColumnLabelProvider {

    final SfdcConnectionCombo combo;

    SfdcConnectionLabelProvider(SfdcConnectionCombo combo) {
        this.combo = combo;
    }

    @Override
    public String getText(Object element) {
        // Elements that are not SfdcConn fail this cast.
        SfdcConn sc = ((SfdcConn) element);
        return sc.getName();
    }
}
