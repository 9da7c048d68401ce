/*
 * NatTable cell editor that edits a ClickToEditModel value in a PicklistEditDialog and commits it
 * only when the dialog ends with OK and returns a picklist.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.nattable.edit.gui.AbstractDialogCellEditor;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;

public class PicklistCellEditor extends AbstractDialogCellEditor {

    private ClickToEditModel value;
    /**
     * Set true when open finishes and reset by createDialog; isClosed reports it, since close does
     * nothing.
     */
    private boolean closed = false;

    @Override
    public int open() {
        // Cancel or a null picklist returns CANCEL without committing; those paths, like success,
        // mark the editor closed.
        if (currentDialog() != null) {
            if (currentDialog().open() != Window.OK) {
                closed = true;
                return Window.CANCEL;
            }
            value = currentDialog().getPicklist();
            if (value == null) {
                closed = true;
                return Window.CANCEL;
            }
            // Commits the value in place, without moving the cell selection.
            commit(SelectionLayer.MoveDirectionEnum.NONE);
            closed = true;
            return Window.OK;
        }
        return (Window.CANCEL);
    }

    public PicklistEditDialog createDialog() {
        closed = false;
        return new PicklistEditDialog(parent.getShell(), null);
    }

    public PicklistEditDialog currentDialog() {
        return (PicklistEditDialog) dialog;
    }

    @Override
    public Object getEditorValue() {
        return value;
    }

    @Override
    public void setEditorValue(Object value) {
        System.out.println("Setting editor value " + value);
        this.value = (ClickToEditModel) value;
        // Also pushed into the dialog when one exists, so the dialog shows the cell's current
        // picklist.
        if (currentDialog() != null) {
            currentDialog().setPicklist((ClickToEditModel) value);
        }
    }

    @Override
    public void close() {

    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Object createDialogInstance() {
        return createDialog();
    }

    @Override
    public Object getDialogInstance() {
        return currentDialog();
    }
}
