/*
 * A resizable, application-modal warning dialog that asks whether to continue. It shows a title, a
 * warning image and the given content in a white area coloured dark red. When a connection is
 * supplied, that area is a ConnectionPanel for it. The result of open() tells the caller the
 * choice: OK_ID for "Yes, Continue", CANCEL_ID for "No".
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class DataloadWarningDialog extends BaseDialog2{
	
	private String content;
	private String title;
	private SalesforceConnection connection;

	public DataloadWarningDialog(Shell parentShell, SalesforceConnection connection, String title, String content) {
		super(parentShell, "DataloadWarningDialog", false);
		this.connection = connection;
		this.title = title;
		this.content = content;
		// JFace reads the shell style when the shell is created, so it has to be set here in the
		// constructor, before open().
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		setTitleImage(UIResources.getImage("wiz_warning.png"));
		setTitle(title);
		
		SubscribedComposite area = new SubscribedComposite(
				new SubscribedComposite((Composite) super.createDialogArea(parent)));

		// A null connection falls back to a plain composite. The content then shows without any
		// connection panel.
		Composite contentArea = connection != null ? new ConnectionPanel(area, connection) : new Composite(area, SWT.NONE);
		contentArea.setLayout(new GridLayout(1, false));
		contentArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		contentArea.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

		CodeEditor txtContent = new CodeEditor(contentArea, true, true, false, false);
		txtContent.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		txtContent.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		txtContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		txtContent.setText(content);
		
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The OK button is the default button, so pressing Enter chooses to continue.
		createButton(parent, IDialogConstants.OK_ID, "Yes, Continue", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "No", false);
	}

	@Override
	protected Point getRfeInitialSize() {
		// The initial dialog size in pixels, 550 wide by 300 high.
		return new Point(550, 300);
	}
}
