package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Picks the API version of a connection: "Latest" or a fixed version down to 20.0.
 */
public class ApiVersionCombo extends Composite {
	public static final String LATEST = "Latest";

	private Combo combo;

	public ApiVersionCombo(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		combo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo.add(LATEST);
		for (int version = (int) Utils.parseApiVersion(LATEST); version >= 20; version--) {
			combo.add(version + ".0");
		}
		combo.select(0);
	}

	/**
	 * A blank or unknown version selects "Latest".
	 */
	public void setVersion(String version) {
		int index = Dtils.isBlank(version) ? -1 : combo.indexOf(version);
		combo.select(Math.max(index, 0));
	}

	public String getVersion() {
		return combo.getText();
	}
}
