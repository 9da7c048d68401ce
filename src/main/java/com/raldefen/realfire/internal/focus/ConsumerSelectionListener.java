/*
 * Adapts a raw Consumer to SWT's SelectionListener, sending both normal and default selection
 * events to the same consumer and wrapping each call in UiHelper.runSafely rather than calling the
 * consumer directly.
 */
package com.raldefen.realfire.internal.focus;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class ConsumerSelectionListener implements SelectionListener {

    private final Consumer consumer;

    ConsumerSelectionListener(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        UiHelper.runSafely(() -> {
            consumer.accept(e);
        });
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        UiHelper.runSafely(() -> {
            consumer.accept(e);
        });
    }
}
