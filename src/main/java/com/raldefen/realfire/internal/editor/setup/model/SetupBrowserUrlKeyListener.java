/*
 * Key listener for the setup browser's URL field. When Enter is pressed, it loads the typed text
 * into the owner's browser, and it ignores every other key.
 */
package com.raldefen.realfire.internal.editor.setup.model;

import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class SetupBrowserUrlKeyListener extends KeyAdapter {
	
	final SetupBrowserWidget owner;

	SetupBrowserUrlKeyListener(SetupBrowserWidget owner) {
		this.owner = owner;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (Utils.isEnterKey(e)) {
			owner.browser.setUrl(owner.txtUrl.getText());
		}
	}
}
