/*
 * Shows a REST request panel as a workbench editor. init takes either a RestExplorerInput or a
 * null or file-based input; for the latter it builds one on the active connection with an empty
 * request string. createPartControl then loads that input's connection and parsed request into the
 * panel. The workbench is given a temp JSON file as this editor's input instead, and the editor
 * never reports unsaved changes.
 */
package com.raldefen.realfire.ui.editor.restexp;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.restexp.RestExplorerPanel;
import com.raldefen.realfire.internal.restexp.model.RestRequest;
import com.raldefen.realfire.internal.ui.Utils;

import java.io.File;

import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.part.NullEditorInput;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;

public class RestExplorer extends EditorPart {

	public static final String ID = "com.raldefen.realfire.ui.editor.restexp.RestExplorer";
	
	private RestExplorerInput input;
	private RestExplorerPanel restExp;
	/**
	 * Created when the instance is built, before init runs; init then hands it to the workbench as
	 * the editor input.
	 */
	private File tempFile = Dtils.createTempFile("realfire-resteditor-", ".json");
	
	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(Utils.createGridLayout(1, 0, 0));
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Kept in a field so setRestRequest can reload it later, which means setRestRequest needs
		// this method to have run first.
		restExp = new RestExplorerPanel(parent, null);
		restExp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Relies on init having set the input field; the parsed request may be null.
		restExp.loadConnectionRequest(input.getConnection(), input.getRestRequest());
	}
	
	@Override
	public void setFocus() {}

	@Override
	public void doSave(IProgressMonitor monitor) {}

	@Override
	public void doSaveAs() {}

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		if(input instanceof RestExplorerInput) {
			this.input = (RestExplorerInput) input;
		} else if (input instanceof NullEditorInput || input instanceof FileStoreEditorInput || input instanceof FileEditorInput) {
			this.input = new RestExplorerInput(ConnectionService.INSTANCE.getActiveConnection(), "");
		} else {
			throw new SystemException("Unrecognized input format " + input.getClass().getName());	
		}
		setSite(site);
		// getEditorInput therefore returns this temp-file input, not the RestExplorerInput held in
		// the field.
		setInput(new FileStoreEditorInput(new LocalFile(tempFile)));
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Swaps the panel's connection and request, and runs the request right after loading when
	 * execute is true.
	 */
	public void setRestRequest(SalesforceConnection conn, RestRequest restRequest, boolean execute) {
		restExp.loadConnectionRequest(conn, restRequest);
		if(execute) restExp.execute();
	}

}
