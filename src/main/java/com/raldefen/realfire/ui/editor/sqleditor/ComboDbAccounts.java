/*
 * Read-only drop-down of database accounts, filled once at construction from a fixed one-item
 * list.
 */
package com.raldefen.realfire.ui.editor.sqleditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class ComboDbAccounts extends Combo {

	public ComboDbAccounts(Composite parent) {
		super(parent, SWT.READ_ONLY);
		setItems(Utils.toStringArray(getDbAccounts()));
	}
	
	private List<String> getDbAccounts() {
		return Dtils.listOf("Metadata DB");
	}
  
	/**
	 * Left empty so SWT allows Combo to be subclassed.
	 */
	@Override
	protected void checkSubclass() {
		
	}
}
