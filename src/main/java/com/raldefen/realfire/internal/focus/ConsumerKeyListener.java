/*
 * Adapts a raw Consumer to SWT's KeyListener: each key press passes its KeyEvent to the consumer,
 * while key releases are ignored.
 */
package com.raldefen.realfire.internal.focus;

import java.util.function.Consumer;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

class ConsumerKeyListener implements KeyListener {

    private final Consumer consumer;

    ConsumerKeyListener(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        consumer.accept(e);
    }

    @Override
    public void keyReleased(KeyEvent e) {}
}
