/*
 * Shows an object's documentation in an embedded browser, with a toolbar for reloading the page
 * and opening it externally. Nothing loads until init() or setSobject is called. refresh then asks
 * ObjectDocService for the URLs inside a progress task and, on the UI thread, creates the browser
 * on first use, enables the external button only when a view URL exists, and loads the local page.
 */
package com.raldefen.realfire.ui.editor.objecteditor;

import com.raldefen.common.core.model.Pair;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.widgets.BrowserComposite;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

public class ObjectDocsWidget extends SubscribedComposite implements Initializable {

	private Toolbar toolbar;
	private BrowserComposite browser;
	private String sobjName;
	/**
	 * Makes init() load the page only on its first call.
	 */
	private boolean initDone = false;
	/**
	 * Set by each refresh; the external button opens its left URL. The button stays disabled until
	 * a refresh finds a view URL, so a click never runs while this is still null.
	 */
	private Pair<String, String> urls;
	private ToolItem btnExternal;
	private SubscribedPanel comp;

	public ObjectDocsWidget(Composite parent, String sobjName) {
		super(parent);
		this.sobjName = sobjName;
		createToolbar();
		this.comp = new SubscribedPanel(this);
	}

	private void createBrowser() {
		browser = new BrowserComposite(comp, false);
	}

	private void createToolbar() {
		toolbar = new Toolbar(this);
		// The refresh button forces a new download and bypasses the service cache.
		toolbar.addRefreshAction(() -> refresh(true));
		btnExternal = toolbar.addTextItem("icons2/web_app.png", "View Externally", "Open help page in an external browser", () -> Utils.openUrl(urls.getLeft()));
		btnExternal.setEnabled(false);
	}

	private void refresh(boolean force) {
		if (sobjName == null) {
			return;
		}
		Utils.runWithProgressOnComposite(this, "Refreshing...", (monitor) -> {
			urls = ObjectDocService.instance.getDocsUrl(sobjName, force, monitor);
			Utils.runInUiThread(() -> {
				// The browser is created only on the first load, inside comp.
				if (browser == null) {
					createBrowser();
				}
				btnExternal.setEnabled(urls.getLeft() != null);
				browser.setUrl(urls.getRight());
				browser.setFocus();
			});
		});
	}

	@Override
	public void init() {
		if (!initDone) {
			refresh(false);
			initDone = true;
		}
	}

	/**
	 * Reloads on every call, without checking initDone, and uses the cache when it can.
	 */
	public void setSobject(String sobjName) {
		this.sobjName = sobjName;
		refresh(false);
	}
}
