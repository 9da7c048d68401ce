package com.raldefen.realfire.internal.dataload.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.OptionCombo;

import org.eclipse.swt.widgets.Composite;

/**
 * The Bulk API concurrency mode of a write: "Parallel" or "Serial".
 */
public class BulkModeCombo extends OptionCombo {

	public BulkModeCombo(Composite parent, String selected) {
		super(parent, Dtils.mapOf("Parallel", "Parallel", "Serial", "Serial"), selected);
	}
}
