/*
 * Composite base class that owns a Subscriptions holder for its subclasses and paints the shared
 * widget background. Its layout is a filling grid from Utils.createGridLayout with the given
 * column count (default one) and the values 3 and 3. Its dispose override releases the
 * subscriptions before the SWT widget itself is disposed.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.internal.event.Subscriptions;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class SubscribedComposite extends Composite {

    protected Subscriptions subs = new Subscriptions();

    public SubscribedComposite(Composite parent) {
        this(parent, SWT.NONE);
    }

    public SubscribedComposite(Composite parent, int style) {
        this(parent, style, 1);
    }

    public SubscribedComposite(Composite parent, int style, int columns) {
        super(parent, style);

        setLayout(Utils.createGridLayout(columns, 3, 3));
        setLayoutData(Utils.fillGridData());

        setBackground(UIResources.getColorWidgetBg());
    }

    @Override
    protected void checkSubclass() {
        // Allow subclassing of this SWT widget
    }

    @Override
    public void dispose() {
        // Subscriptions are released first, then the widget is disposed.
        subs.unsubscribe();
        super.dispose();
    }
}
