/*
 * Shows the variables editor as two tabs, custom variables and built-in fields, or only a notice
 * in the free edition.
 */
package com.raldefen.realfire.internal.variables;

import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.TabFolderPanel;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class VariablesView extends SubscribedComposite {

	private TabFolderPanel tabs;
	private VariablesPanel customTab;

	public VariablesView(Composite parent, int style) {
		super(parent, style);

		if (LicenseFeatures.INSTANCE.isFree()) {
			new MessagePanel(this, "Variables feature is available in Essential+ editions");
			return;
		}

		tabs = new TabFolderPanel(this);
		tabs.addTab("Custom", null, customTab = new VariablesPanel(tabs, SWT.NONE));
		tabs.addTab("Standard", null, new FieldsPanel(tabs, SWT.NONE));
		tabs.selectTab("Custom");
	}

	@Override
	public boolean setFocus() {
		// customTab stays null in the free edition, where no tabs are built, so focus goes to the
		// view itself.
		if (customTab == null) {
			return super.setFocus();
		} else {
			return customTab.setFocus();
		}
	}
}
