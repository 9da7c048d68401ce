/*
 * Builds a header strip for an sobject editor: a menu button with the object's icon, a read-only
 * wrapping summary line and an empty label. All three sit in one row of a three-column grid with
 * margins and spacing set to zero. Clicking the summary copies its text to the clipboard. The
 * button's menu is filled with the sobject context menu inside a progress run on the connection.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.ui.ExplorerContextMenus;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ObjectHeaderPanel extends Composite {
	private SobjectDetails details;
	private Toolbar toolbar;
	private SalesforceConnection connection;
	private Text summaryText;
	private Refresher busyHelper = new Refresher();
	private Composite contentPanel;

	public ObjectHeaderPanel(Composite parent, SalesforceConnection connection, SobjectDetails details) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.details = details;
		
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);
		// The outer one-column grid holds this single content row. The three children below must
		// be added in this order to land in the toolbar, summary and filler columns.
		contentPanel = new Composite(this, SWT.NONE);
		GridLayout contentLayout = new GridLayout(3, false);
		contentLayout.verticalSpacing = 0;
		contentLayout.marginWidth = 0;
		contentLayout.marginHeight = 0;
		contentLayout.horizontalSpacing = 0;
		contentPanel.setLayout(contentLayout);
		contentPanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		createToolbar(contentPanel);
		createSummaryText(contentPanel);
		// Filler for the third grid column.
		new Label(contentPanel, SWT.NONE);
		updateSummary();
	}

	private void createSummaryText(Composite parent) {
		summaryText = new Text(parent, SWT.READ_ONLY | SWT.WRAP);
		summaryText.setBackground(UIResources.getColorWidgetBg());
		summaryText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Copies the whole summary text on mouse up.
		summaryText.addMouseListener(Utils.createMouseUpListener(() -> {
			Utils.copyToClipboard(summaryText.getText());
		}));
	}

	private void updateSummary() {
		// Text has the form "<summary> - <connection name>". Re-layout is needed so the wrapped
		// text gets its height.
		summaryText.setText(details.getSummary() + " - " + connection.getName());
		contentPanel.layout();
	}

	private void createToolbar(Composite contentPanel) {
		toolbar = new Toolbar(contentPanel);
		toolbar.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, false, false, 1, 1));
		// The consumer adds the sobject context menu for this object, passing a one-element list
		// of it, inside connection.runWithProgress.
		toolbar.addMenuButton(null, ImageProvider.getSobjectIconPath(details), menu -> {
			connection.runWithProgress("Adding Connections...", monitor -> {
				ExplorerContextMenus.addSobjectMenu(menu, details, Dtils.listOf(details), true);
			});
		});
	}

}
