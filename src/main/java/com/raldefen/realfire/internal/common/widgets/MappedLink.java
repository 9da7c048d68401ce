/*
 * SWT Link whose anchors are resolved through a name-to-URL map instead of being opened directly;
 * each click is handed to LinkClickListener.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

public class MappedLink extends Link {

    public MappedLink(Composite parent, Map<String, String> linkMap) {
        super(parent, SWT.NONE);


        Map<String, String> linkMapM = Dtils.initMap(linkMap);
        this.addListener(SWT.Selection, new LinkClickListener(this, linkMapM));
    }

    @Override
    protected void checkSubclass() {

    }
}
