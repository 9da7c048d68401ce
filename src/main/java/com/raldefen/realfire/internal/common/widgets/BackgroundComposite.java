/*
 * Plain SWT Composite that paints itself with the shared widget background color from UIResources
 * as soon as it is built.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.ui.UIResources;

import org.eclipse.swt.widgets.Composite;

public class BackgroundComposite extends Composite {

    public BackgroundComposite(Composite parent, int style) {
        super(parent, style);
        this.setBackground(UIResources.getColorWidgetBg());
    }

    @Override
    protected void checkSubclass() {

    }

}
