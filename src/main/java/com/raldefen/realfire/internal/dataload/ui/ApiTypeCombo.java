package com.raldefen.realfire.internal.dataload.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.SfdcApiType;
import com.raldefen.realfire.internal.common.OptionCombo;

import org.eclipse.swt.widgets.Composite;

/**
 * The Salesforce API a dataload step reads or writes with: "batch" or "bulk".
 */
public class ApiTypeCombo extends OptionCombo {

	public ApiTypeCombo(Composite parent, String selected) {
		super(parent, Dtils.mapOf(SfdcApiType.batch.name(), "Batch", SfdcApiType.bulk.name(), "Bulk"), selected);
	}
}
