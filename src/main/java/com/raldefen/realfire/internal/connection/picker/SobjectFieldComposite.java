/*
 * SWT composite pairing a filter text with a read-only combo of one sobject's fields. Each edit of
 * the filter schedules a FieldSearchJob over all fields of the current details. Its matches come
 * back to applyFilter, which applies the optional predicate, sorts by label and restores the
 * earlier combo selection. setDetails swaps in another sobject and resolves the initial field
 * name, and setSelected passes user picks on to onSelect.
 */
package com.raldefen.realfire.internal.connection.picker;

import com.raldefen.common.core.utils.Dtils;
import org.eclipse.jface.viewers.ArrayContentProvider;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Combo for picking a field of an sobject, with a filter text to narrow down the list.
 */
public class SobjectFieldComposite extends Composite {

  private Text filterText;
  private SobjectField selected;
  ComboViewer combo;
  private Consumer<SobjectField> onSelect;
  /**
   * Optional extra condition applied after the text search; null lets every matched field through.
   */
  private Predicate<SobjectField> filter;
  private SobjectDetails details;
  /**
   * Kept so that each setDetails call looks the same field name up again in the new sobject.
   */
  private String initialFieldName;

  public SobjectFieldComposite(
      Composite parent,
      SobjectDetails sobject,
      String initialFieldName,
      Consumer<SobjectField> onSelect,
      Predicate<SobjectField> predicate) {
    super(parent, SWT.NONE);
    this.details = sobject;
    this.initialFieldName = initialFieldName;
    this.onSelect = onSelect;
    this.filter = predicate;

    GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    setLayout(gridLayout);

    FieldLabelProvider labelProvider = new FieldLabelProvider(this);

    filterText = new Text(this, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
    filterText.addModifyListener(
        e -> {
          // With no details yet, typing in the filter does nothing.
          if (details != null) {
            FieldSearchJob job =
                new FieldSearchJob(details, filterText.getText(), list -> applyFilter(list));

            Utils.scheduleJob(job);
          }
        });

    filterText.setMessage("filter");
    GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
    gd.widthHint = 75;
    filterText.setLayoutData(gd);

    combo = new ComboViewer(this, SWT.READ_ONLY);
    combo.setContentProvider(ArrayContentProvider.getInstance());
    combo.setLabelProvider(labelProvider);
    Combo cd = combo.getCombo();
    cd.addSelectionListener(new FieldSelectionListener(this));
    cd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    // Fills the combo from the constructor's sobject; a null sobject leaves it empty.
    setDetails(details);
  }

  @Override
  protected void checkSubclass() {

  }

  public void applyFilter(List<SobjectField> fields) {
    // Captured from the combo before its input is replaced, then set back afterwards.
    this.selected = (SobjectField) ((StructuredSelection) combo.getSelection()).getFirstElement();

    if (filter != null) {
      // A field must pass both the text search and this predicate to be shown.
      showFields(fields.stream().filter(filter).collect(Collectors.toList()));
    } else {
      showFields(fields);
    }

    combo.setSelection(
        selected == null ? new StructuredSelection() : new StructuredSelection(selected));
  }

  private void showFields(List<SobjectField> fields) {
    if (fields == null) {
      return;
    }
    combo.setInput(fields.stream()
        .sorted((f1, f2) -> f1.getLabel().compareToIgnoreCase(f2.getLabel()))
        .collect(Collectors.toList()));
  }

  public void setSelected(SobjectField o) {
    this.selected = o;
    if (onSelect != null) {
      onSelect.accept(selected);
    }
    combo.setSelection(
        this.selected == null ? new StructuredSelection() : new StructuredSelection(this.selected));
  }

  public SobjectField getSelected() {
    return (SobjectField) combo.getStructuredSelection().getFirstElement();
  }

  @Override
  public void setBackground(Color c) {
    // Only the two child widgets are recolored; the composite's own background stays as it is.
    filterText.setBackground(c);
    combo.getCombo().setBackground(c);
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Enables or disables the children directly; the composite keeps its own enabled state.
    filterText.setEnabled(enabled);
    combo.getCombo().setEnabled(enabled);
  }

  public void setDetails(SobjectDetails so) {
    this.details = so;

    if (details != null) {
      // Shows every field of the new sobject that passes the predicate, ignoring any text already
      // in the filter box.
      applyFilter(details.getFields());
      // A blank initial name means no choice. Otherwise the lookup goes through details.getField,
      // and a hit is reported to onSelect.
      selected = Dtils.isBlank(initialFieldName) ? null : details.getField(initialFieldName);
      if (selected != null) {
        onSelect.accept(selected);
      }
    }
  }
}
