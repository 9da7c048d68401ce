/*
 * Adapts a Runnable to RfeSelectionAdapter, running it each time rfeWidgetSelected is called and
 * ignoring the event itself.
 */
package com.raldefen.realfire.internal.focus;

import com.raldefen.realfire.internal.common.widgets.RfeSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class RunnableSelectionAdapter extends RfeSelectionAdapter {

    private final Runnable runnable;

    RunnableSelectionAdapter(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        runnable.run();
    }
}
