/*
 * A menu action that parses a stored address JSON into a map, joins its street, city, state,
 * country and postal code with spaces, and opens a maps search for that text in the browser.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.Map;

import org.eclipse.jface.action.Action;

public class MapsLinkAction extends Action {
	private String addressJson;

	public MapsLinkAction(String addressJson) {
		super("View in Google Maps");
		this.addressJson = addressJson;
	}

	@Override
	public void run() {
		Map<String, Object> m = JsonMapper.INSTANCE.toObject(addressJson);
		// Input that does not parse gives nothing to show.
		if (m == null) {
			return;
		}
		var addr = new StringBuilder();
		appendAddressPart(m, "street", addr);
		appendAddressPart(m, "city", addr);
		appendAddressPart(m, "state", addr);
		appendAddressPart(m, "country", addr);
		appendAddressPart(m, "postalCode", addr);
		// Trimming drops the space left after the last part; an address with no filled parts opens
		// nothing.
		if (!addr.toString().trim().isEmpty()) {
			Utils.openUrl("https://www.google.com/maps?q=" + addr.toString().trim());
		}
	}

	private void appendAddressPart(Map<String, Object> m, String part, StringBuilder addr) {
		// Missing or blank parts add nothing, so no empty gaps appear.
		String v = (String) m.get(part);
		if (Dtils.isNotBlank(v)) {
			addr.append(v).append(" ");
		}
	}
}
