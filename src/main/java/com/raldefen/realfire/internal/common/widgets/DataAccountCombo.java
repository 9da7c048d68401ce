/*
 * A read-only SWT combo that lists the name of every account in the account registry, preselects
 * the first one, and maps the chosen text back to an account by looking up that name.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.realfire.internal.dataaccounts.AccountRegistry;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class DataAccountCombo extends Combo {
	
	public DataAccountCombo(Composite panel) {
		super(panel, SWT.READ_ONLY);
		
		List<String> names = listAccountNames();
		setItems(Utils.toStringArray(names));
		// With an empty registry nothing is preselected, and the combo has no items to choose
		// from.
		if(!names.isEmpty()) setText(names.get(0));
	}
	
	
	private List<String> listAccountNames() {
		return Dtils.map(AccountRegistry.instance.getAll(), i -> i.getName());
	 }


	/**
	 * Looks the account up on every call from the combo's current text, so the result always
	 * follows the latest selection.
	 */
	public DataAccount getDataAccount() {
		return AccountRegistry.instance.findByName(getText());
	}
	
	
	/**
	 * SWT refuses subclasses of its widgets unless checkSubclass is overridden, and the empty body
	 * lifts that check.
	 */
	@Override
	protected void checkSubclass () {
		/**
		 * enable subclass
		 */
	}
	
}
