/*
 * Initial page layout: the explorer beside the editor area, and a bottom folder where result views
 * open.
 */
package com.raldefen.realfire.ui;

import com.raldefen.realfire.ui.view.explorer.ExplorerView;
import com.raldefen.realfire.ui.view.soqlresult.SoqlResultsView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The explorer on the left, editors in the middle, query results below them.
 */
public class Perspective implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(true);
		// The explorer takes a quarter of the width, left of the editor area.
		layout.addView(ExplorerView.ID, IPageLayout.LEFT, 0.25f, editorArea);
		// A ratio of 0.65 keeps 65% of the height for the editor area and leaves 35% for the
		// folder.
		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.65f, editorArea);
		// The ":*" suffix lets every secondary instance of the results view open here; "*" catches
		// any other view.
		bottom.addPlaceholder(SoqlResultsView.ID + ":*");
		bottom.addPlaceholder("*");
	}
}
