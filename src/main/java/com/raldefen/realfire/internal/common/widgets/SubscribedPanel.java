/*
 * Panel base class like SubscribedComposite, but its grid comes from
 * Utils.createGridLayout(columns, 0, 5). It releases its subscriptions both in its dispose
 * override and in a dispose listener. Subclasses such as BrowserComposite add controls to its grid
 * and register subscriptions on the protected subs field.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.internal.event.Subscriptions;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class SubscribedPanel extends Composite {

    protected Subscriptions subs = new Subscriptions();

    public SubscribedPanel(Composite parent) {
        this(parent, SWT.NONE, 1);
    }

    public SubscribedPanel(Composite parent, int style) {
        this(parent, style, 1);
    }

    public SubscribedPanel(Composite parent, int style, int columns) {
        super(parent, style);

        setLayout(Utils.createGridLayout(columns, 0, 5));
        setLayoutData(Utils.fillGridData());

        setBackground(UIResources.getColorWidgetBg());
        // A parent's dispose does not call this panel's dispose, so the listener releases them too.
        addDisposeListener(e -> subs.unsubscribe());
    }

    @Override
    protected void checkSubclass() {
        // Allow subclassing of this SWT widget
    }

    @Override
    public void dispose() {
        // When dispose is called directly, unsubscribe runs here and again from the dispose
        // listener during super.dispose.
        subs.unsubscribe();
        super.dispose();
    }
}
