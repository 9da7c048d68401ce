/*
 * On each pick in the field combo, passes the combo's first selected element, or null if there is
 * none, to the owner's setSelected, which stores it and notifies the owner's callback.
 */
package com.raldefen.realfire.internal.connection.picker;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import org.eclipse.swt.events.SelectionEvent;

class FieldSelectionListener extends CheckedSelectionAdapter {

  final SobjectFieldComposite owner;

  FieldSelectionListener(SobjectFieldComposite owner) {
    this.owner = owner;
  }

  @Override
  public void rfeWidgetSelected(SelectionEvent e) {
    owner.setSelected((SobjectField) owner.combo.getStructuredSelection().getFirstElement());
  }

}
