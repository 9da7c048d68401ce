/*
 * On each pick in the sobject combo, passes the combo's first selected element, or null, to the
 * owner's setSelected, which stores it and notifies the owner's onSelect callback.
 */
package com.raldefen.realfire.internal.connection.picker;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;

import org.eclipse.swt.events.SelectionEvent;

class SobjectSelectionListener extends CheckedSelectionAdapter {

  final SobjectComboComposite owner;

  SobjectSelectionListener(SobjectComboComposite owner) {
    this.owner = owner;
  }

  @Override
  public void rfeWidgetSelected(SelectionEvent e) {
    owner.setSelected((SobjectSummary) owner.combo.getStructuredSelection().getFirstElement());
  }

}
