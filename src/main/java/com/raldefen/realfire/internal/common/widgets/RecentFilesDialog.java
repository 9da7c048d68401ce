/*
 * Modal, resizable picker over the paths kept by RecentFilesManager. Typing in the search box
 * narrows the list, the down arrow moves focus into the list, and a mouse action in the list or
 * the OK button confirms. okPressed requires exactly one selected path and stores it for
 * getSelectedFile; after Cancel, getSelectedFile returns null.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.internal.recent.RecentFilesManager;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RecentFilesDialog extends Dialog {

	private Text searchText;
	/**
	 * Package-private so SearchKeyAdapter can move focus to it.
	 */
	List fileList;
	private String selectedFile;
	
	public RecentFilesDialog(Shell parentShell) {
		super(parentShell);
		this.setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.MAX | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		
		
		area.setLayout(new GridLayout(1, false));
		
		searchText = new Text(area, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
		searchText.addKeyListener(new SearchKeyAdapter(this));
		
		
		// Each edit refilters starting from the full path list, not from the items currently
		// shown.
		searchText.addModifyListener(e-> {
			filterFiles(searchText.getText());
		});
		
		searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		searchText.setMessage("Enter search pattern");
		
		
		
		fileList = new List(area, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		// Mouse events in the list go straight to okPressed, which refuses to close unless exactly
		// one row is selected.
		fileList.addMouseListener(Utils.createMouseAdapter(event -> {
			okPressed();
		}));
		
		fileList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		fileList.setFont(Utils.getGridFont());
		
		// The initial fill uses no pattern and shows every non-null recent path. It has to run
		// after the list is created, because filterFiles writes into it.
		filterFiles(null);
		
		return area;
	}
	
	
	private void filterFiles(String searchPattern) {
		Stream<String> stream = RecentFilesManager.INSTANCE.getFilePaths().stream();
		if(StringUtils.isNotBlank(searchPattern)) {
			// The pattern is wrapped in asterisks, so "pom" becomes "*pom*" before it is passed to
			// WildCardCompare.
			stream = stream.filter(fp -> WildCardCompare.matches(fp, "*" + searchPattern + "*"));
		}
		
		// Null paths are dropped before the array reaches the SWT List.
		fileList.setItems(stream.filter(Objects::nonNull).toArray(String[]::new));
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point (700, 500);
	}
	
	@Override
	protected void okPressed() {
		
		// Without exactly one selection, the dialog logs a status error and stays open.
		if(fileList.getSelectionCount() != 1) {
			Utils.logStatusError("Please select a file and try again");
			return;
		}
		
		selectedFile = fileList.getSelection()[0];
		
		super.okPressed();
	}
	
	
	public String getSelectedFile() {
		return selectedFile;
	}
	
}
