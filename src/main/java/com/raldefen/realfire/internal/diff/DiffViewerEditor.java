/*
 * Shows a two-pane text diff in either an Eclipse TextMergeViewer or a browser that loads an HTML
 * page published by DiffViewerService. The choice is read from preferences the first time init
 * runs, and that call also builds the chosen widget, so nothing exists before content arrives or
 * init is called. setContent stores both texts and redraws. In browser mode each editor writes to
 * its own diff file, which dispose deletes.
 */
package com.raldefen.realfire.internal.diff;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.compare.StringCompareInput;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.compare.internal.Utilities;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;

public class DiffViewerEditor extends SubscribedComposite implements Initializable {
	private CompareConfiguration compareConfig;
	private TextMergeViewer textViewer;
	private Browser browser;

	private String browserUrl;

	private boolean useEclipseDiff;

	private String leftTitle;
	private String rightTitle;
	private boolean initialized;

	private String leftContent;
	private String rightContent;
	private EditorLanguage contentSource;

	public DiffViewerEditor(Composite component, String leftTitle, String rightTitle) {
		super(component);
		this.leftTitle = leftTitle;
		this.rightTitle = rightTitle;
	}

	private void createTextViewer() {
		compareConfig = new CompareConfiguration();
		compareConfig.setAncestorLabel(Utilities.getString("ComparePreferencePage.ancestor.label"));
		compareConfig.setLeftLabel(leftTitle);
		compareConfig.setLeftEditable(false);
		compareConfig.setRightLabel(rightTitle);
		compareConfig.setRightEditable(false);
		textViewer = new TextMergeViewer(this, SWT.BORDER, compareConfig);
		textViewer.getControl().setLayoutData(Utils.fillGridData());
	}

	private void createBrowser() {
		DiffViewerService.instance.start();
		browser = new Browser(this, SWT.NONE);
		browser.setLayoutData(Utils.fillGridData());
		if (!browser.getJavascriptEnabled())
			browser.setJavascriptEnabled(true);

		browserUrl = DiffViewerService.instance.getDiffFilePath();
	}

	public void setContent(String leftContent, String rightContent, EditorLanguage contentSource) {
		// When both texts are unchanged nothing is redrawn, even if the language differs.
		if (contentEquals(this.leftContent, leftContent) && contentEquals(this.rightContent, rightContent))
			return;

		this.leftContent = leftContent;
		this.rightContent = rightContent;
		this.contentSource = contentSource;

		init();
		refreshView();

	}

	private boolean contentEquals(String left, String right) {
		// Two nulls match, and a new null never matches a stored non-null value.
		if (left == null && right == null || Dtils.emptyIfNull(left).equals(right))
			return true;
		return false;
	}

	private void refreshView() {
		// Skipped until init has built a viewer, and init calls this method again afterwards.
		if (!initialized)
			return;
		if (useEclipseDiff)
			textViewer.setInput(new DiffNode(new StringCompareInput("Source", Dtils.emptyIfNull(leftContent)),
					new StringCompareInput("Target", Dtils.emptyIfNull(rightContent))));
		else {

			// The same file is rewritten and reloaded on every refresh, and without a language the
			// page gets text/plain.
			String url = DiffViewerService.instance.publishDiff(browserUrl, Dtils.emptyIfNull(rightContent),
					Dtils.emptyIfNull(leftContent), contentSource == null ? "text/plain" : contentSource.getMimeType());
			browser.setUrl(url);
			browser.refresh();
		}
	}

	@Override
	public void dispose() {
		// Browser mode leaves a diff file in the viewer directory, which is removed here.
		if (!useEclipseDiff)
			DiffViewerService.instance.deleteDiffFile(browserUrl);
		super.dispose();
	}

	@Override
	public void init() {
		if (!initialized) {

			// Any preference value other than eclipse, ignoring case, selects the browser.
			useEclipseDiff = Preferences.getDiffEditor().equalsIgnoreCase("eclipse");
			if (useEclipseDiff)
				createTextViewer();
			else
				createBrowser();
			// Set before refreshView, which returns early while this flag is false. layout sizes
			// the newly added child.
			initialized = true;
			layout();
			refreshView();
		}
	}

	public void setIgnoreWhitespace(boolean ignore) {
		// Ensures the mode and configuration exist. The browser view gets no whitespace setting
		// here.
		init();
		if (useEclipseDiff)
			compareConfig.setProperty(CompareConfiguration.IGNORE_WHITESPACE, ignore);
	}

}
