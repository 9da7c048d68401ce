/*
 * Multi-page editor that parses the debug log files of a DebugLogEditorInput and adds two pages
 * per parsed log: an entries list and a summary. When the input asks for one log and has several
 * files, their bytes are appended into a temporary file, which is parsed once and then deleted.
 * Otherwise each file is parsed and shown on its own. Entries widgets are kept by page index and
 * initialised in pageChange when their page becomes active. Nothing here is saved, and the editor
 * is never dirty.
 */
package com.raldefen.realfire.ui.editor.debuglogeditor;

import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.debuglogs.DebugLogListWidget;
import com.raldefen.realfire.internal.debuglogs.DebugLogParser;
import com.raldefen.realfire.internal.debuglogs.DebugLogSummaryWidget;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;

/**
 * Shows parsed debug logs: for each log an entries page and a summary page. Several files opened
 * as one log are joined in the given order and parsed together.
 */
public class DebugLogEditorMultiPage extends MultiPageEditorPart {
	public static final String ID = "com.raldefen.realfire.ui.editor.debuglogeditor.DebugLogEditorMultiPage";

	private final DebugLogParser parser = new DebugLogParser();
	private final Map<Integer, Initializable> pageWidgets = new HashMap<>();
	private DebugLogEditorInput logInput;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof DebugLogEditorInput))
			throw new PartInitException("Debug log editor expects input of type DebugLogEditorInput");
		// Stored before super.init; createPages reads the files and options from it.
		logInput = (DebugLogEditorInput) input;
		super.init(site, input);
		setPartName(input.getName());
		setTitleToolTip(input.getToolTipText());
		setTitleImage(UIResources.getImage("icons2/startDebugger.png;icons2/startDebugger_dark.png"));
	}

	@Override
	protected void createPages() {
		// A single file is parsed directly even when one log is asked for, since there is nothing
		// to join.
		if (logInput.getOptions().isOpenAsOneLog() && logInput.getFiles().size() > 1) {
			File joined = joinFiles();
			try {
				addLogPages("Debug Log", parse(joined));
			} finally {
				// The finally block deletes the temporary file even when parsing or page creation
				// throws.
				joined.delete();
			}
		} else {
			logInput.getFiles().forEach(f -> addLogPages(f.getName(), parse(f)));
		}
	}

	private DebugLogContent parse(File file) {
		// Logs are read as UTF-8, and parse progress goes to a NullProgressMonitor, so no progress
		// is shown.
		return parser.parseLogFile(file, StandardCharsets.UTF_8, new NullProgressMonitor());
	}

	private File joinFiles() {
		File joined = null;
		try {
			joined = File.createTempFile("debug-log-", ".log");
			for (File file : logInput.getFiles())
				Files.write(joined.toPath(), Files.readAllBytes(file.toPath()), StandardOpenOption.APPEND);
			return joined;
		} catch (IOException e) {
			// On failure the partly written temp file is deleted and the error is rethrown
			// unchecked, because createPages cannot throw IOException.
			if (joined != null)
				joined.delete();
			throw new UncheckedIOException(e);
		}
	}

	private void addLogPages(String name, DebugLogContent content) {
		Composite entriesPage = newPage();
		// addPage returns the new page's index, so the map key matches the index pageChange
		// receives; summary pages get no entry.
		pageWidgets.put(addPage(entriesPage), new DebugLogListWidget(entriesPage, content));
		// getPageCount() - 1 is the index of the page just added.
		setPageText(getPageCount() - 1, name);

		Composite summaryPage = newPage();
		new DebugLogSummaryWidget(summaryPage, content).setLayoutData(Utils.fillGridData());
		setPageText(addPage(summaryPage), name + " - Summary");
	}

	private Composite newPage() {
		Composite page = new Composite(getContainer(), SWT.NONE);
		page.setLayout(new GridLayout(1, false));
		return page;
	}

	/**
	 * An entries page applies its filters when first shown.
	 */
	@Override
	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);
		// init runs every time an entries page becomes active, not only the first time; indexes
		// without an entry, such as summary pages, are skipped.
		Initializable widget = pageWidgets.get(newPageIndex);
		if (widget != null)
			widget.init();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isDirty() {
		return false;
	}
}
