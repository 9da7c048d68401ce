/*
 * Adapts a raw Consumer to RfeSelectionAdapter by handing each SelectionEvent that reaches
 * rfeWidgetSelected to the consumer, so callers can supply a lambda instead of a subclass.
 */
package com.raldefen.realfire.internal.focus;

import com.raldefen.realfire.internal.common.widgets.RfeSelectionAdapter;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionEvent;

class ConsumerSelectionAdapter extends RfeSelectionAdapter {

    private final Consumer consumer;

    ConsumerSelectionAdapter(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        consumer.accept(e);
    }
}
