/*
 * SWT composite pairing a filter text with a read-only combo of sobject summaries. Each filter
 * change schedules a search job over the full summaries list. Its results come back into
 * refreshItems, which narrows them by connection mode, keeps the current choice visible, sorts by
 * label and fills the combo. The chosen summary is held in a field, while getSelected reads the
 * combo itself. onSelect is notified from the constructor and from setSelected.
 */
package com.raldefen.realfire.internal.connection.picker;

import com.raldefen.realfire.internal.common.NotifyingText;
import org.eclipse.jface.viewers.ArrayContentProvider;
import com.raldefen.realfire.internal.connection.ConnectionMode;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Combo for picking an sobject, with a filter text to narrow down the list.
 */
public class SobjectComboComposite extends Composite {

  private Text filterText;
  private ConnectionMode operation;
  /**
   * Full unfiltered list that every search starts from, never the items currently shown.
   */
  private List<SobjectSummary> summaries;
  /**
   * Remembered choice, kept among the combo's items even when the filter or mode would exclude it.
   */
  private SobjectSummary selected;
  ComboViewer combo;
  private Consumer<SobjectSummary> onSelect;

  public SobjectComboComposite(
      Composite parent,
      ConnectionMode operation,
      List<SobjectSummary> summaries,
      String initialValue,
      Consumer<SobjectSummary> onSelect) {
    super(parent, SWT.NONE);
    this.operation = operation;
    this.onSelect = onSelect;

    this.summaries = Utils.nonNullList(summaries);
    // The initial name is matched case-insensitively, and the callback fires here, before any
    // widget exists, so the caller learns of a preselected sobject during construction.
    this.selected = findByName(this.summaries, initialValue);
    if (selected != null) {
      onSelect.accept(selected);
    }

    GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    setLayout(gridLayout);

    SobjectLabelProvider labelProvider = new SobjectLabelProvider(this);

    filterText = new NotifyingText(this, this::applyFilter);
    filterText.setMessage("Filter Objects");
    GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
    gd.widthHint = 115;
    filterText.setLayoutData(gd);

    combo = new ComboViewer(this, SWT.READ_ONLY);
    combo.setContentProvider(ArrayContentProvider.getInstance());
    combo.setLabelProvider(labelProvider);
    Combo cd = combo.getCombo();
    cd.addSelectionListener(new SobjectSelectionListener(this));
    cd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    // Initial fill without autoselect, so a missing initial value leaves the combo blank.
    refreshItems(this.summaries, false);
  }

  private void applyFilter(String filterText) {
    // Results arrive with autoselect on, so after filtering, the first matching sobject becomes
    // the choice when none is chosen yet.
    SobjectSearchJob job = new SobjectSearchJob(summaries, filterText, list -> refreshItems(list, true));
    Utils.scheduleJob(job);
  }

  @Override
  protected void checkSubclass() {

  }

  public void setSummaries(List<SobjectSummary> summaries) {
    // The current choice is kept, and refreshItems re-adds it if the new list lacks it.
    this.summaries = Utils.nonNullList(summaries);

    refreshItems(this.summaries, false);
  }

  /**
   * Narrows the list to sobjects usable for the connection mode; a null mode shows everything. The
   * add further down writes into a copy, never into the caller's list.
   */
  private void refreshItems(List<SobjectSummary> sobjects, boolean autoselectFirstItem) {
    List<SobjectSummary> showItems = sobjects;
    if (operation != null) {
      Predicate<SobjectSummary> pred = null;
      switch (operation) {
        case export:
        case export_all:
          pred = so -> so.isQueryable();
          break;
        case insert:
          pred = so -> so.isCreateable() || so.isCustomMetadataObject();
          break;
        case update:
          pred = so -> so.isUpdateable() || so.isCustomMetadataObject();
          break;
        case delete:
          pred = so -> so.isDeletable() || so.isCustomMetadataObject();
          break;
        case insert_update:
          pred = so -> so.isUpdateable() || so.isCreateable() || so.isCustomMetadataObject();
          break;
        case big_objects:
          pred = so -> so.isQueryable() && so.isObjectTypeBigObject();
          break;
      }
      // A mode without a case above leaves pred null, and the list is then shown unfiltered.
      if (pred != null && sobjects != null) {
        showItems = sobjects.stream().filter(pred).collect(Collectors.toList());
      }
    }

    // The autoselected item is only stored in the field; onSelect is not called for it here.
    if (autoselectFirstItem && selected == null && !showItems.isEmpty()) {
      selected = showItems.get(0);
    }

    if (selected != null && !showItems.contains(selected)) {
      // The insertion index has no visible effect, because showItems sorts the whole list by label
      // afterwards.
      showItems = new ArrayList<>(showItems);
      showItems.add(0, selected);
    }

    showItems(showItems);
    combo.setSelection(
        selected == null ? new StructuredSelection() : new StructuredSelection(selected));
  }

  private void showItems(List<SobjectSummary> sobjects) {
    if (sobjects == null) {
      return;
    }
    // Labels compare case-insensitively, so "account" sorts before "Contact". The combo receives a
    // newly collected list.
    combo.setInput(sobjects.stream()
        .sorted((so1, so2) -> so1.getLabel().compareToIgnoreCase(so2.getLabel()))
        .collect(Collectors.toList()));
  }

  private SobjectSummary findByName(List<SobjectSummary> summaries, String name) {
    if (summaries == null || name == null) {
      return null;
    }

    // Case-insensitive match on the API name. If several match, findAny may return any of them,
    // and no match gives null.
    return summaries.stream()
        .filter(so -> so.getName().equalsIgnoreCase(name))
        .findAny()
        .orElseGet(() -> null);
  }

  public void selectByName(String sobjectName) {
    setSelected(findByName(summaries, sobjectName));
  }

  public void setSelected(SobjectSummary so) {
    this.selected = so;

    if (onSelect != null) {
      // Called even for null, so listeners are also told when the choice is cleared.
      onSelect.accept(so);
    }

    combo.setSelection(
        this.selected == null ? new StructuredSelection() : new StructuredSelection(this.selected));
  }

  public SobjectSummary getSelected() {
    // Reads the combo rather than the selected field, so it returns null whenever the combo shows
    // nothing selected.
    return (SobjectSummary) combo.getStructuredSelection().getFirstElement();
  }

  public String getSelectedName() {
    return getSelected() == null ? null : getSelected().getName();
  }

  public void refreshFromConnection(SalesforceConnection connection) {
    // Reloads summaries from the connection and reruns the current filter text, so the combo is
    // refreshed through the scheduled search job.
    summaries = connection.getSobjectsList(false).getSobjects();
    applyFilter(filterText.getText());
  }
}
