/*
 * Opens the buy or renew address from UrlConstants through Utils.openUrl when the command runs.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.restclient.UrlConstants;
import com.raldefen.realfire.internal.ui.Utils;

public class BuyRenewHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		Utils.openUrl(UrlConstants.INSTANCE.getBuyUrl());
	}

}
