/*
 * A text editor for a Salesforce metadata file stored under a connection's folder in the
 * workspace. init takes the connection from the first path segment of the file name and derives
 * the file's key within that connection's metadata directory. createPartControl then wraps the
 * text editor in a ConnectionPanel. The panel has a toolbar offering refresh, an Actions menu and
 * a "Refreshed on" status. Without a matching connection, the editor sits in a plain
 * SubscribedComposite with no toolbar.
 */
package com.raldefen.realfire.ui.editor.apexeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.ExplorerContextMenus;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.metadata.model.MetadataFileInfo;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.view.explorer.ExplorerConnectionResolver;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;

import java.io.File;
import java.time.ZonedDateTime;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;

public class MetadataClassEditor extends ExtensionBasedTextEditor {
	public static final String ID = "com.raldefen.ui.editor.apexeditor.MetadataClassEditor";

	private Toolbar tb;
	private Composite comp;
	/**
	 * Set in init only when the first segment of the file name matches a known connection; null
	 * means no toolbar is built.
	 */
	private SalesforceConnection conn;
	private String fileName;
	private String metadataFileName;
	/**
	 * Time of the last retrieval, taken from the stored file info or set by refreshFile;
	 * updateStatus shows nothing while it is null.
	 */
	private ZonedDateTime refreshedAt;

	public MetadataClassEditor() {
		ErrorLogger.INSTANCE.trace(MetadataClassEditor.class);
	}

	public void createPartControl1(Composite parent) {
		parent.setLayout(UiHelper.gridLayout(1, 0, 0));

		this.comp = conn != null ? new ConnectionPanel(parent, conn) : new SubscribedComposite(parent);

		createToolbar(comp);

		Composite editorContainer = new Composite(comp, SWT.NONE);
		editorContainer.setLayoutData(UiHelper.fillData());
		editorContainer.setLayout(new FillLayout());
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		fileName = UiHelper.inputToFileName(input);

		if (fileName != null) {
			// The first path segment names the connection
			conn = ConnectionService.INSTANCE.findByName(StringUtils.substringBefore(fileName, "/"));

			if (conn != null) {
				// Resolves the workspace-relative file name against the workspace path and passes
				// it, with the metadata directory, to Dtils.relativize; the result is the key used
				// by getFileInfo and readMetadataFilesIfNeeded.
				metadataFileName = Dtils.relativize(conn.getExplorer().getMetadataDir(),
						new File(UiHelper.workspacePath(), fileName).getAbsolutePath());
				// Adds the connection name to the tab title.
				setPartName(getPartName() + " - " + conn.getName());
			}
		}
	}

	private void createToolbar(Composite parent) {
		// Without a connection there is nothing to refresh or query, so no toolbar is created and
		// tb stays null.
		if (this.conn == null) {
			return;
		}

		tb = new Toolbar(parent);

		tb.addRefreshAction(this::refreshFile);

		// The menu is filled each time it opens by looking up the explorer item under the file
		// name; if none is found, the menu stays empty.
		tb.addMenu("Actions", "thread_view.gif", (m) -> {
			ExplorerBase item = ExplorerConnectionResolver.INSTANCE.findEntityById(fileName);
			if (item != null) {
				ExplorerContextMenus.addMetadataFileMenu(m, item, Dtils.listOf(item), false);
			}
		});
		tb.addSeparator();
		tb.addFiller();

		MetadataFileInfo info = conn.getExplorer().getFileInfo(metadataFileName);

		if (info != null) {
			this.refreshedAt = info.getRetrievedAt();
			updateStatus();
		}
	}

	private void updateStatus() {
		if (this.refreshedAt != null) {
			this.tb.setStatus("Refreshed on " + UiHelper.formatTime(this.refreshedAt));
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(UiHelper.gridLayout(1, 0, 0));

		// The connection panel is used only when init found a connection.
		this.comp = conn != null ? new ConnectionPanel(parent, conn) : new SubscribedComposite(parent);

		createToolbar(comp);

		Composite editorContainer = new Composite(comp, SWT.NONE);
		editorContainer.setLayoutData(UiHelper.fillData());
		editorContainer.setLayout(new FillLayout());
		// The text editor goes in a FillLayout container so it takes all the space left below the
		// toolbar.
		super.createPartControl(editorContainer);
	}

	private void refreshFile() {
		// Re-reads this one file through the explorer inside the connection's progress runner,
		// then stamps the current time as the refresh time.
		conn.runWithProgress("Refreshing " + metadataFileName, m -> {
			conn.getExplorer().readMetadataFilesIfNeeded(Dtils.listOf(metadataFileName), true, m);
			refreshedAt = ZonedDateTime.now();

			// updateStatus touches the toolbar widget, so it is posted to the UI thread through
			// UiHelper.runInUi.
			UiHelper.runInUi(() -> {
				updateStatus();
			});
		});
	}
}
