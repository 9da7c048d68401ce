/*
 * Table-column label provider that shows each element, cast to LineSeparatorType, as that type's
 * label text.
 */
package com.raldefen.realfire.internal.export;

import com.brsanthu.dataexporter.LineSeparatorType;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class SeparatorLabelProvider extends ColumnLabelProvider {
    @Override
    public String getText(Object element) {
        return ((LineSeparatorType) element).getLabel();
    }
}
