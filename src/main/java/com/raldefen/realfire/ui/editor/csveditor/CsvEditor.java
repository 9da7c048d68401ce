/*
 * Editor for a local CSV file shown in a CsvTable grid. init requires a URI-based input, turns it
 * into a File and creates the file if it is missing. createPartControl builds the table and
 * forwards its dirty changes as PROP_DIRTY, so the workbench's save state follows edits. Saving
 * writes the table's changes; save-as is not offered.
 */
package com.raldefen.realfire.ui.editor.csveditor;

import com.raldefen.realfire.internal.editor.csv.CsvEditorState;
import com.raldefen.realfire.internal.editor.csv.CsvTable;
import com.raldefen.realfire.ui.RfeEditorPart;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PartInitException;

/**
 * A CSV file in an editable grid. A file not yet on disk is created empty, so a new file starts
 * without columns or rows.
 */
public class CsvEditor extends RfeEditorPart {

	private File file;
	private CsvTable table;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof IURIEditorInput))
			throw new PartInitException("Not a file: " + input.getName());
		file = new File(((IURIEditorInput) input).getURI());
		try {
			// createNewFile returns false and does nothing when the file already exists, so
			// existing content is kept; only an I/O failure stops the editor from opening.
			file.createNewFile();
		} catch (IOException e) {
			throw new PartInitException("Cannot create " + file, e);
		}
		setSite(site);
		setInput(input);
		setPartName(file.getName());
	}

	@Override
	public void createPartControl(Composite parent) {
		table = new CsvTable(parent, file, new CsvEditorState(true));
		// Without this listener the editor's dirty marker would not change when the grid is
		// edited.
		table.setDirtyListener(() -> firePropertyChange(PROP_DIRTY));
	}

	@Override
	public void setFocus() {
		table.getControl().setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		table.saveChanges();
	}

	@Override
	public void doSaveAs() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isDirty() {
		// The null check makes isDirty return false before createPartControl has built the table.
		return table != null && table.isDirty();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
