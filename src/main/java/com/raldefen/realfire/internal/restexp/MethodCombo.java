package com.raldefen.realfire.internal.restexp;

import com.raldefen.realfire.internal.restclient.model.HttpMethod;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Read-only choice of the HTTP methods a request can be sent with, GET first.
 */
public class MethodCombo extends Combo {

	public MethodCombo(Composite parent) {
		super(parent, SWT.READ_ONLY);
		for (HttpMethod m : HttpMethod.values()) {
			if (m != HttpMethod.UNKNOWN) {
				add(m.name());
			}
		}
		setText(HttpMethod.GET.name());
	}

	@Override
	protected void checkSubclass() {
		// Allow subclassing of this SWT widget
	}
}
