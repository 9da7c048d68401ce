/*
 * Eclipse view part whose content is supplied later. createPartControl only creates an empty
 * single-column container. Each setInput call replaces the container's children with a new
 * RecordHierarchyView2 built from the given connection, object, foreign-key field, record id and
 * hierarchy, then renames the part and lays it out again. setInput therefore requires
 * createPartControl to have run first.
 */
package com.raldefen.realfire.ui.view.recordhierarchy;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.hierarchy.HierarchyNode;
import com.raldefen.realfire.internal.view.hierarchy.RecordHierarchyView2;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RecordHierarchyView extends RfeViewPart {

	public RecordHierarchyView() {
	}

	public final static String	ID		= "com.raldefen.ui.view.recordhierarchy.RecordHierarchyView";

	private Composite			container;

	/**
	 * Create contents of the view part.
	 * 
	 * @param parent
	 */
	@Override
	public void createPartControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		container.setLayout(Utils.createGridLayout(1, 0, 5));

		createActions();
		initializeToolBar();
		initializeMenu();
	}

	public void setInput(SalesforceConnection conn, SobjectDetails object, String fkField, String id,
			HierarchyNode hierachy) {
		// Old children are disposed first, so repeated calls show one hierarchy rather than a
		// stack of them.
		Utils.disposeChildren(container);

		RecordHierarchyView2 view = new RecordHierarchyView2(container, conn, object, fkField, id, hierachy);
		view.setLayoutData(Utils.fillGridData());

		// For example, an object named Account and a record found as Root give the title "Record
		// Hierarchy - Account - Root".
		setPartName("Record Hierarchy - " + object.getName() + " - " + view.findNameById(hierachy, id));

		// The layout pass is needed so the newly added child is sized inside the existing
		// container.
		container.layout();
	}

	/**
	 * Create the actions.
	 */
	private void createActions() {
	}

	/**
	 * Initialize the toolbar.
	 */
	private void initializeToolBar() {
		getViewSite().getActionBars().getToolBarManager();
	}

	/**
	 * Initialize the menu.
	 */
	private void initializeMenu() {
		getViewSite().getActionBars().getMenuManager();
	}

	@Override
	public void setFocus() {
	}
}
