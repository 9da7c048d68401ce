/*
 * Opens the address resolved for the "docs:release-notes" key in an editor titled "Realfire
 * Release Notes" through Utils.openWidgetedEditor.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.restclient.UrlConstants;

public class ViewRealfireReleaseNotesHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        Utils.openWidgetedEditor("Realfire Release Notes", UrlConstants.INSTANCE.resolve("docs:release-notes"));
    }

}
