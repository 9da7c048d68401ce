package com.raldefen.realfire.internal.dataload.ui.settings;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.realfire.internal.common.StatusMessage;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Base of the panels that edit the settings of a dataload source or target, kept in one
 * properties object. Subclasses load the values in their constructor and write them back in
 * saveSettings.
 */
public abstract class SettingsPanel extends Composite {

	protected PropertiesBase<?> props;

	protected Consumer<StatusMessage> errorConsumer;

	public SettingsPanel(Composite parent, PropertiesBase<?> props, Runnable linkListener,
			Consumer<StatusMessage> errorConsumer) {
		super(parent, SWT.NONE);
		this.props = props;
		this.errorConsumer = errorConsumer;
	}

	protected abstract void saveSettings();

	public abstract boolean isValid();

	/**
	 * Accepts by default; panels with a sheet name check it.
	 */
	public boolean validateSheetName(Consumer<StatusMessage> errorConsumer) {
		return true;
	}

	@Override
	protected void checkSubclass() {
	}
}
