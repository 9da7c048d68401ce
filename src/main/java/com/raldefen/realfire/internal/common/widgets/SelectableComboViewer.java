/*
 * Read-only combo viewer over a list of items that keeps its own record of the current choice. A
 * selection listener accepts a new pick only when it is not a separator and an optional filter
 * approves it; otherwise it restores the previous choice. applySelection raises the updating flag
 * while it sets the selection, so its own changes are ignored by the listener. Labels come from
 * toLabel through ComboLabelProvider, and any UILabelProvider item whose label starts with "-" is
 * drawn as a fixed dash line.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class SelectableComboViewer<T> extends ComboViewer {

    private T initial;
    private List<T> items;
    private Function<T, Boolean> filter;
    /**
     * Last accepted choice, restored whenever a pick is rejected.
     */
    private T current;
    /**
     * True only while applySelection is changing the selection.
     */
    private boolean updating;

    public SelectableComboViewer(Composite parent, List<T> items, T selected) {
        super(parent, SWT.READ_ONLY);
        this.items = items;
        this.initial = selected;

        // Add selection listener to call option selected callback
        addSelectionChangedListener(event -> {
            if(updating) return;

            T newSelection = getSelected();
            // An empty selection is ignored and leaves current unchanged.
            if(newSelection == null) return;

            // dont set when separator is selected
            String newSelectionLabel = toLabel(newSelection);
            // A separator cannot become current; for example, an item labelled "--- Other ---"
            // snaps back to the previous choice.
            if(isSeparator(newSelectionLabel)) {
                applySelection(current);
            } else {
                // Go with new selection, if filter approved otherwise keep current
                if (this.filter != null) {
                    Boolean result = this.filter.apply(newSelection);
                    // A null result from the filter counts as a rejection.
                    if(result != null && result) {
                        current = newSelection;
                    } else {
                        applySelection(current);
                    }
                } else {
                    current = newSelection;
                }
            }
        });

        setContentProvider(new ArrayContentProvider());
        setLabelProvider(new ComboLabelProvider(this));

        getCombo().setLayoutData(Utils.grabHorizontalGridData());

        this.items = Utils.nonNullList(items);
        setInput(this.items);

        // This runs last, after the content provider and input are set, so the initial item can be
        // found among the items.
        applySelection(selected);
    }

    private void applySelection(T selected) {

        updating = true;
        try {
            this.current = selected;
            if (selected != null) {
                setSelection(new StructuredSelection(selected));
            } else if (!items.isEmpty()) {
                // With no choice the first item is displayed, but current stays null.
                setSelection(new StructuredSelection(items.get(0)));
            }
        } finally {
            updating = false;
        }
    }

    public T getSelected() {
        StructuredSelection selection = (StructuredSelection) getSelection();
        return (T)selection.getFirstElement();
    }

    public SelectableComboViewer<T> setFilter(Function<T, Boolean> callback) {
        this.filter = callback;
        return this;
    }

    public SelectableComboViewer<T> setItems(List<T> items) {
        this.items = Utils.nonNullList(items);
        this.setInput(this.items);
        // The previous choice is kept across a new list; if it is null, the first new item is
        // displayed.
        applySelection(current);
        return this;
    }

    final String toLabel(Object element) {
        if(element == null) return "";
        if(!(element instanceof UILabelProvider)) return element.toString();

        String label = ((UILabelProvider)element).getUILabel();
        return isSeparator(label) ? "----------" : label;
    }

    private boolean isSeparator(String label) {
        if(label != null && label.startsWith("-")) return true;
        return false;
    }
}
