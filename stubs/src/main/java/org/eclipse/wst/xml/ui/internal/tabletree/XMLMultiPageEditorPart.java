// Stand-in for WTP's XMLMultiPageEditorPart (org.eclipse.wst.xml.ui), which Maven Central doesn't
// serve; written from its callers. Instead of WTP's design and source pages it adds one plain text
// editor page on the input; its document is the editor's IDocument adapter.
package org.eclipse.wst.xml.ui.internal.tabletree;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.part.MultiPageEditorPart;

public abstract class XMLMultiPageEditorPart extends MultiPageEditorPart {
	private TextEditor sourceEditor;

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		try {
			super.init(site, input);
		} catch (PartInitException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void createPages() {
		sourceEditor = new TextEditor();
		try {
			setPageText(addPage(sourceEditor, getEditorInput()), "Source");
		} catch (PartInitException e) {
			ErrorDialog.openError(getSite().getShell(), "Error creating the source page", null, e.getStatus());
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		sourceEditor.doSave(monitor);
	}

	@Override
	public void doSaveAs() {
		sourceEditor.doSaveAs();
		setInput(sourceEditor.getEditorInput());
	}

	@Override
	public <T> T getAdapter(Class<T> type) {
		if (type == IDocument.class && sourceEditor != null) {
			return type.cast(sourceEditor.getDocumentProvider().getDocument(sourceEditor.getEditorInput()));
		}
		return super.getAdapter(type);
	}
}
