/*
 * Column label provider that asks its SelectableComboViewer for each element's text, so combo
 * entries follow the viewer's labeling and separator rules.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class ComboLabelProvider extends ColumnLabelProvider {
    final SelectableComboViewer combo;

    ComboLabelProvider(SelectableComboViewer combo) {
        this.combo = combo;
    }

    @Override
    public String getText(Object element) {
        return combo.toLabel(element);
    }
}
