/*
 * Renders each SobjectField in the field combo as its label followed by its name in parentheses,
 * for example "Account Name (Name)", and as an empty string for null.
 */
package com.raldefen.realfire.internal.connection.picker;

import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import org.eclipse.jface.viewers.LabelProvider;

class FieldLabelProvider extends LabelProvider {

  final SobjectFieldComposite owner;

  FieldLabelProvider(SobjectFieldComposite owner) {
    this.owner = owner;
  }

  @Override
  public String getText(Object element) {
    if (element == null) {
      return "";
    } else {
      return ((SobjectField) element).getLabel() + " (" + ((SobjectField) element).getName() + ")";
    }
  }
}
