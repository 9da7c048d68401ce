/*
 * A CTabFolder preset to fill its parent, with the shared background. It notifies on tab changes
 * whether they come from the user or from code. User selections reach fireSelectionChanged through
 * TabSelectionListener, and selectTab calls it directly. On each change, the selected control is
 * initialised if it is Initializable, and then the optional handler runs.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class TabFolderPanel extends CTabFolder{

	private Consumer<CTabItem> selectionHandler;

	public TabFolderPanel(Composite parent) {
		this(parent, SWT.BORDER);
	}

	public TabFolderPanel(Composite parent, int style) {
		super(parent, style);

		setLayout(Utils.createGridLayout(1, 0, 0));
		setLayoutData(Utils.fillGridData());

		// Close buttons appear only on the selected tab.
		setUnselectedCloseVisible(false);
		setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		addSelectionListener(new TabSelectionListener(this));
		setBackground(UIResources.getColorWidgetBg());
	}
	
	/**
	 * init() runs on every selection of a tab, not just the first, so Initializable controls must
	 * tolerate repeated calls. getSelection() must be non-null here, which holds for both callers.
	 */
	final void fireSelectionChanged() {
		if(getSelection().getControl() instanceof Initializable) {
			((Initializable)getSelection().getControl()).init();
		}
		
		if(selectionHandler != null) {
			selectionHandler.accept(getSelection());
		}
	}
	
	public CTabItem addTab(String label, String iconName, Control control) {
		return addTab(label, iconName, null, control);
	}

	public CTabItem addTab(String label, String iconName, String tooltip, Control control) {
		CTabItem tabItem = new CTabItem(this, SWT.NONE);
		// A blank icon name leaves the tab without an image. A null tooltip becomes empty text.
		if(Dtils.isNotBlank(iconName)) {
			tabItem.setImage(UIResources.getImage(iconName));
		}
		tabItem.setText(label);
		tabItem.setControl(control);
		tabItem.setToolTipText(Dtils.emptyIfNull(tooltip));
		
		return tabItem;
	}

	public void selectTab(String label) {
		// Matches the first tab whose label is exactly equal, case included. An unknown label does
		// nothing.
		for(CTabItem item : getItems()) {
			if(item.getText().equals(label)) {
				setSelection(item);
				// SWT does not send selection events for setSelection called from code, so the
				// change is fired here by hand.
				fireSelectionChanged();
				break;
			}
		}
	}
}
