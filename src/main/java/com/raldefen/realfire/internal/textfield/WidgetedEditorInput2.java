/*
 * Editor input that builds its widget from a title and a text. A text that is a single http or
 * https URL opens in an embedded browser; any other text is shown in a TextViewerWidget. The title
 * is used as the editor's name.
 */
package com.raldefen.realfire.internal.textfield;

import com.raldefen.realfire.internal.common.widgets.TextViewerWidget;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Widgeted editor input showing a read-only text under a title, or the page when the text is a URL.
 */
public class WidgetedEditorInput2 extends WidgetedEditorInput {

	private final String title;
	private final String text;

	public WidgetedEditorInput2(String title, String text) {
		this.title = title;
		this.text = text;
	}

	@Override
	public Control createWidget(Composite parent) {
		if (text != null && text.matches("https?://\\S+")) {
			Browser browser = new Browser(parent, SWT.BORDER);
			browser.setLayoutData(Utils.createFillLayoutData());
			browser.setUrl(text);
			return browser;
		}
		TextViewerWidget viewer = new TextViewerWidget(parent, true, true, true, null);
		// A null text is shown as empty.
		viewer.setText(text == null ? "" : text);
		return viewer;
	}

	@Override
	public String getName() {
		return title;
	}
}
