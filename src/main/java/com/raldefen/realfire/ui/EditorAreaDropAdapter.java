package com.raldefen.realfire.ui;

import java.io.File;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

/**
 * Opens the files dropped on the editor area, each in the editor registered for it.
 */
public class EditorAreaDropAdapter extends DropTargetAdapter {

	private final IWorkbenchWindow window;

	public EditorAreaDropAdapter(IWorkbenchWindow window) {
		this.window = window;
	}

	@Override
	public void dragEnter(DropTargetEvent event) {
		// Copy, so the dropped file is never moved away from where it is
		event.detail = DND.DROP_COPY;
	}

	@Override
	public void drop(DropTargetEvent event) {
		if (!FileTransfer.getInstance().isSupportedType(event.currentDataType) || event.data == null) {
			return;
		}
		for (String path : (String[]) event.data) {
			try {
				IDE.openEditorOnFileStore(window.getActivePage(), EFS.getLocalFileSystem().getStore(new File(path).toURI()));
			} catch (PartInitException e) {
				window.getShell().getDisplay().beep();
			}
		}
	}
}
