/*
 * Selection listener for MappedLink that looks up the clicked anchor in the link map and opens the
 * mapped URL.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.Map;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class LinkClickListener implements Listener {

    final MappedLink link;
    private final Map linkMapM;

    LinkClickListener(MappedLink link, Map linkMapM) {
        this.link = link;
        this.linkMapM = linkMapM;
    }

    @Override
    public void handleEvent(Event event) {
        // In an SWT Link, event.text is the anchor's href, or its text when no href is set. A key
        // that is not in the map gives null, and nothing is opened.
        String url = (String) linkMapM.get(event.text);
        if(Dtils.isNotBlank(url)) Utils.openUrl(url);
    }
}
