/*
 * Sets up the workbench. It saves and restores window state across runs, registers the IDE
 * adapters, and builds each window through ApplicationWorkbenchWindowAdvisor in the PERSPECTIVE_ID
 * perspective.
 */
package com.raldefen.realfire.ui;

import com.raldefen.realfire.internal.editorfiles.EditorFilesService;

import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.ide.IDE;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	public static final String PERSPECTIVE_ID = "com.raldefen.realfire.perspective";

	@Override
	public void initialize(IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		// Makes the workbench store layout and open parts on exit and bring them back at the next
		// start.
		configurer.setSaveAndRestore(true);
		IDE.registerAdapters();
	}

	/**
	 * The open-file list is saved here, while the window still has its editors.
	 */
	@Override
	public boolean preShutdown() {
		EditorFilesService.instance.saveOpenedFiles();
		// Files are saved before super is asked, so they are saved even if shutdown is then
		// vetoed.
		return super.preShutdown();
	}

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}
}
