/*
 * Key listener for the recent-files search box that moves focus into the file list on the down
 * arrow, so a file can be picked with the keyboard.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class SearchKeyAdapter extends KeyAdapter {

    final RecentFilesDialog dialog;

    SearchKeyAdapter(RecentFilesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if(e.keyCode == SWT.ARROW_DOWN) {
            dialog.fileList.setFocus();
        }
    }
}
