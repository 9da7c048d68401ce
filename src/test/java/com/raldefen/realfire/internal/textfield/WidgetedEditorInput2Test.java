/*
 * Resolves the release notes URL through UrlConstants and creates the editor input's widget inside
 * a shell with a FillLayout. It then checks that the widget is a Browser pointing at that URL and
 * that it fills most of a 600x400 shell after layout.
 */
package com.raldefen.realfire.internal.textfield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.restclient.UrlConstants;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** View Realfire Release Notes shows the release notes page, not the text of its URL. */
class WidgetedEditorInput2Test {
	@Test
	void showsTheReleaseNotesPage() {
		// The same resolved string is later compared with the browser's URL.
		String url = UrlConstants.INSTANCE.resolve("docs:release-notes");
		Shell shell = new Shell();
		shell.setLayout(new FillLayout());
		try {
			Browser page = assertInstanceOf(Browser.class,
					new WidgetedEditorInput2("Realfire Release Notes", url).createWidget(new SubscribedPanel(shell)));
			assertEquals(url, page.getUrl());
			// The layout call comes after sizing so that the FillLayout stretches the browser; a
			// widget left at its default size fails the size check.
			shell.setSize(600, 400);
			shell.layout(true, true);
			assertTrue(page.getSize().x > 500 && page.getSize().y > 300, "page size " + page.getSize());
		} finally {
			shell.dispose();
		}
	}
}
