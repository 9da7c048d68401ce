/*
 * Builds the one-row header shown above an object's details: a menu button with the object's icon,
 * a read-only summary line and an empty filler label. The constructor creates the outer
 * single-column grid, then a three-column row holding the button bar, the summary text and the
 * filler, in that order. Once the widgets exist, updateSummary fills the text from the details and
 * connection given to the constructor. Clicking the summary copies its text to the clipboard, and
 * the menu button fills its menu on the connection's progress runner.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.ExplorerContextMenus;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Header bar in the object details widget. Contains a menu button and the object summary.
 *
 */
public class ObjectDetailsHeader extends Composite  {

	private Toolbar buttonBar;
	private SobjectDetails details;
	private SalesforceConnection connection;
	private Text summaryText;
	private Refresher clipboardHelper = new Refresher();
	private Composite summaryRow;
	
	
	/**
	 * Both details and connection must be non-null, because updateSummary reads from them before
	 * the constructor returns.
	 */
	public ObjectDetailsHeader(Composite parent, SalesforceConnection connection, SobjectDetails details)	{
		super(parent, SWT.NONE);
		this.connection = connection;
		this.details = details;
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		this.setLayout(layout);
		
		// The row's columns follow the order in which its children are created: button bar first,
		// then the summary text, then the filler label.
		summaryRow = new Composite(this, SWT.NONE);
		layout = new GridLayout(3, false);
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		summaryRow.setLayout(layout);
		summaryRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		createButtonBar(summaryRow);
		createSummaryText(summaryRow);
				
		new Label(summaryRow, SWT.NONE);  // fills the third column
		
		// This has to run after createSummaryText, since it writes into summaryText.
		updateSummary();
	}
	
	private void createSummaryText(Composite parent) {
		summaryText = new Text(parent, SWT.WRAP | SWT.READ_ONLY);
		summaryText.setBackground(UIResources.getColorWidgetBg());
		summaryText.setLayoutData(new GridData(SWT.FILL,  SWT.CENTER, true , false, 1, 1));
		// The clipboard gets the text as it is at click time, so a later updateSummary changes
		// what is copied.
		summaryText.addMouseListener(UiUtils.mouseClickListener(() -> UiUtils.copyToClipboard(summaryText.getText())));
	}


	

	private void updateSummary() {
		// Joins the object summary and the connection name with " - ". For example, a summary
		// "Account" on a connection named "Dev" shows "Account - Dev".
		summaryText.setText(details.getSummary()	+ " - " + connection.getName());
		// The summary is a wrapping text, so a new string can change its height, and the row is
		// laid out again to fit it.
		summaryRow.layout();
	}


	private void createButtonBar(Composite parent) {
		buttonBar = new Toolbar(parent);
		buttonBar.setLayoutData(new GridData(SWT.LEFT,  SWT.LEFT, false , false, 1, 1));
		
		// The button has no text, only the object's icon. The lambda gets the menu to fill and
		// adds the sobject items to it inside connection.runWithProgress, passing the details both
		// on their own and as a one-element list.
		buttonBar.addMenuButton(null, ImageProvider.getSobjectIconPath(details), (menu) -> {
			connection.runWithProgress("Adding Connections...", 
					(monitor) -> ExplorerContextMenus.addSobjectMenu(menu, details, Dtils.listOf(details), true));
		});
	}

	
}
