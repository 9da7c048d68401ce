/*
 * Renders each SobjectSummary in the sobject combo as its label followed by its API name in
 * parentheses, and as an empty string for null.
 */
package com.raldefen.realfire.internal.connection.picker;

import com.raldefen.realfire.internal.connection.model.SobjectSummary;

import org.eclipse.jface.viewers.LabelProvider;

class SobjectLabelProvider extends LabelProvider {

  final SobjectComboComposite owner;

  SobjectLabelProvider(SobjectComboComposite owner) {
    this.owner = owner;
  }

  @Override
  public String getText(Object element) {
    if (element == null) {
      return "";
    } else {
      return ((SobjectSummary) element).getLabel() + " (" + ((SobjectSummary) element).getName() + ")";
    }
  }
}
