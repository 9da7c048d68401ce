/*
 * Adapts a Runnable to SWT's MouseListener so that it runs only on a double-click; single button
 * presses and releases do nothing.
 */
package com.raldefen.realfire.internal.focus;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;

class RunnableMouseListener implements MouseListener {

    private final Runnable runnable;

    RunnableMouseListener(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void mouseUp(MouseEvent e) {}

    @Override
    public void mouseDown(MouseEvent e) {}

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        runnable.run();
    }
}
