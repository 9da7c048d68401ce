/*
 * Read-only editor that filters the text of an Eclipse text console by a case-insensitive
 * substring. init accepts only a ConsoleSearchEditorInput wrapping a TextConsole.
 * createPartControl builds a toolbar search item and an output area, then runs an empty filter so
 * that every line shows. Each search reads the whole console document again, splits it into lines,
 * keeps the matching ones and reports how many matched out of the total. Saving is not supported.
 */
package com.raldefen.realfire.ui.editor.consolesearch;

import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.RfeEditorPart;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.console.TextConsole;

/**
 * Shows the lines of a console that contain the search text, ignoring case. The console is read
 * again on each search, so lines written since show up.
 */
public class ConsoleSearchEditor extends RfeEditorPart {
	private TextConsole console;
	private Toolbar toolbar;
	private CodeEditor output;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Other inputs are rejected before anything is stored, so the cast that reads the console
		// cannot fail.
		if (!(input instanceof ConsoleSearchEditorInput)
				|| !(((ConsoleSearchEditorInput) input).getConsole() instanceof TextConsole))
			throw new PartInitException("Only text consoles can be filtered");

		setSite(site);
		setInput(input);
		console = (TextConsole) ((ConsoleSearchEditorInput) input).getConsole();
		setPartName(input.getName());
	}

	@Override
	public void createPartControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(1, false));
		toolbar = new Toolbar(comp);
		toolbar.addSearchItem(null, "Filter lines", "Shows the lines that contain this text", this::filter);
		toolbar.addLabel("");
		output = new CodeEditor(comp, false, true, false);
		output.setLayoutData(Utils.fillGridData());
		// An empty search matches every line, so the editor opens showing the whole console.
		filter("");
	}

	private void filter(String text) {
		// Both the search text and each line are lowercased, so "Error" matches "ERROR" and
		// "error". A null text counts as empty.
		String search = text == null ? "" : text.toLowerCase();
		// Splits on LF or CRLF. String.split drops trailing empty strings, so a final newline does
		// not add an extra line.
		String[] lines = console.getDocument().get().split("\\r?\\n");
		String shown = Arrays.stream(lines).filter(l -> l.toLowerCase().contains(search)).collect(Collectors.joining("\n"));
		output.setText(shown);
		// Counts matches by splitting the joined text again. With 3 of 10 lines matching, the
		// status reads "3 of 10 lines".
		toolbar.setStatusText(shown.isEmpty() ? "No lines" : shown.split("\n").length + " of " + lines.length + " lines");
	}

	@Override
	public void setFocus() {
		output.setFocus();
	}

	// Nothing is edited, so there is nothing to save.
	@Override
	public void doSave(IProgressMonitor monitor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void doSaveAs() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
