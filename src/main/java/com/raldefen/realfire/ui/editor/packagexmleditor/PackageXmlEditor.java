/*
 * Opens a package XML file in a multi-page editor. The first page is a form widget, and the design
 * and source pages come from the XML editor base class. The widget and the XML document each hold
 * their own copy of the content. The two copies are synced only when the user moves between the
 * widget page and an XML page, and before a save made from the widget page. An init flag makes
 * page changes fired while the pages are still being built do nothing. The editor counts as dirty
 * when either copy has unsaved changes.
 */
package com.raldefen.realfire.ui.editor.packagexmleditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.debuglogs.ParentCompositeCreator;
import com.raldefen.realfire.internal.recent.RecentFilesManager;
import com.raldefen.realfire.internal.packagexml.PackageXmlWidget;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.handler.FileTypesService;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart;

public class PackageXmlEditor extends XMLMultiPageEditorPart {
	public static final String ID = "com.raldefen.realfire.ui.editor.packagexmleditor.PackageXmlEditor";

	/**
	 * These indexes hold only because addWidgetPage runs before super.createPages, which puts the
	 * widget page at index 0 ahead of the base class's two pages.
	 */
	private static final int PAGE_EDITOR = 0;
	private static final int PAGE_DESIGNER = 1;
	private static final int PAGE_SOURCE = 2;

	private PackageXmlWidget widget;
	private File file;
	/**
	 * Page the user last left in a synced state; a failed sync switches back to it.
	 */
	private int currentPage = PAGE_EDITOR;
	/**
	 * Stays false until createPages completes, so pageChange calls made while pages are being
	 * added are ignored.
	 */
	private boolean initDone;

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		// Only a FileEditorInput or a FileStoreEditorInput is expected; any other input type fails
		// the cast.
		this.file = input instanceof FileEditorInput
				? Utils.toFileFromEditorInput((FileEditorInput) input)
				: Utils.toFileFromStoreInput((FileStoreEditorInput) input);
		RecentFilesManager.INSTANCE.addFile(file);
		FileTypesService.instance.setPackageXml(file);
		super.init(site, input);
		// Called after super.init, so the file name and full path set here are the last title
		// values applied.
		updatePartName();
		setTitleImage(UIResources.getImage("metadata_file.png"));
	}

	@Override
	protected void createPages() {
		// Added before the base pages so the widget lands at PAGE_EDITOR.
		addWidgetPage();
		super.createPages();

		IEditorActionBarContributor contributor = getEditorSite().getActionBarContributor();
		// Makes the multi-page action contributor follow this editor.
		if (contributor instanceof MultiPageEditorActionBarContributor) {
			((MultiPageEditorActionBarContributor) contributor).setActiveEditor(this);
		}
		// Taken from the real active page rather than assumed, because the base class chose it
		// during createPages.
		currentPage = getActivePage();
		initDone = true;
		// A new file, not yet on disk or still empty, has no document content, so the widget's
		// initial content is pushed into the document.
		if (!file.exists() || file.length() == 0) {
			syncEditorToDocument();
		}
	}

	@Override
	protected void pageChange(int newPageIndex) {
		if (!initDone) {
			return;
		}
		super.pageChange(newPageIndex);
		// No sync is needed when the page is unchanged or when moving between designer (1) and
		// source (2), since both show the same document; for example, going from 1 to 2 only
		// updates currentPage.
		if (newPageIndex == currentPage || (isXmlPage(currentPage) && isXmlPage(newPageIndex))) {
			currentPage = newPageIndex;
			return;
		}
		try {
			// Entering the widget page loads the document text into the widget. Leaving the widget
			// for an XML page pushes the widget text into the document, for example when going
			// from 0 to 2.
			if (isEditorPage(newPageIndex)) {
				widget.setContent(getDocument().get());
			} else {
				syncEditorToDocument();
			}
			currentPage = newPageIndex;
		} catch (Exception e) {
			Utils.handleError(e);
			// On failure currentPage is not advanced, and the editor goes back to that page, so
			// neither copy is treated as synced.
			setActivePage(currentPage);
		}
	}

	private void syncEditorToDocument() {
		String content = widget.getContent();
		// Writes only when the text differs, so an unchanged round trip does not change the
		// document.
		if (!getDocument().get().equals(content)) {
			getDocument().set(content);
		}
	}

	private IDocument getDocument() {
		// The XML document is obtained through the base editor's adapter.
		return (IDocument) getAdapter(IDocument.class);
	}

	private boolean isEditorPage(int index) {
		if (index == PAGE_EDITOR) {
			return true;
		}
		return false;
	}

	private boolean isXmlPage(int index) {
		if (index == PAGE_DESIGNER || index == PAGE_SOURCE) {
			return true;
		}
		return false;
	}

	private void addWidgetPage() {
		// The factory runs when the page control is built, and only then is widget assigned.
		createPage("Editor", "application_view_detail.png", comp -> {
			widget = new PackageXmlWidget(comp, file);
			widget.addDirtyListener(t -> updateDirty());
			return widget;
		});
	}

	private void createPage(String title, String image, Function<Composite, Composite> c) {
		try {
			AtomicReference<Composite> innerComp = new AtomicReference<>();
			// ParentCompositeCreator gives the factory the page's parent composite; the index
			// returned by addPage is then used for the page title and image.
			int idx = addPage(new ParentCompositeCreator(pageComp -> innerComp.set(c.apply(pageComp))), getEditorInput());
			setPageText(idx, title);
			setPageImage(idx, UIResources.getImage(image));
		} catch (Exception e) {
			// The error is reported instead of thrown, so createPages still goes on to add the XML
			// pages.
			Utils.handleError(e);
		}
	}

	@Override
	public void setFocus() {
		widget.setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// On the widget page the document may hold older text, so it is updated before the base
		// class saves it; the widget then runs its own save.
		if (isEditorPage(currentPage)) {
			syncEditorToDocument();
		}
		super.doSave(monitor);
		widget.save();
	}

	public void doSaveAs1() {
		// Save-as flow: a blank path means cancelled, and the current path is refused with a
		// status message; otherwise the file is switched, the widget is told, and a normal save
		// writes it.
		String newPath = Utils.chooseSaveFile(file.getName(), Dtils.listOf("xml"));
		if (Dtils.isBlank(newPath)) {
			return;
		}
		if (new File(newPath).equals(file)) {
			Utils.logStatusError("New file is same as current file!");
			return;
		}

		this.file = new File(newPath);
		widget.setFile(file);
		doSave(null);
		updatePartName();
		RecentFilesManager.INSTANCE.addPath(newPath);
	}

	private void updatePartName() {
		setPartName(file.getName());
		setTitleToolTip(file.getAbsolutePath());
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	public boolean isDirty() {
		// Dirty if either the widget or the XML document has unsaved changes.
		return widget.isDirty() || super.isDirty();
	}

	private void updateDirty() {
		// Runs on the UI thread whichever thread the widget's dirty listener was called on.
		Utils.runInUiThread(() -> firePropertyChange(IEditorPart.PROP_DIRTY));
	}

}
