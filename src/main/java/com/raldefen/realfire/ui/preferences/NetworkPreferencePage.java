/*
 * Lays out the network settings on one page: a proxy mode radio, the manual proxy fields, a
 * certificate-error switch and two timeouts in seconds. ProxyProvider reads the proxy and
 * certificate values only when it is built, so a change reaches it only after
 * ProxyProvider.reinit.
 */
package com.raldefen.realfire.ui.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;

/**
 * The proxy, certificate and timeout settings.
 */
public class NetworkPreferencePage extends FieldEditorPage {

	@Override
	protected void createFieldEditors() {
		addField(new RadioGroupFieldEditor(Preferences.NETWORK_PROXY_DETECTION, "Proxy", 1,
				new String[][] { { "Detect automatically", Preferences.NETWORK_PROXY_DETECTION_AUTO },
						{ "Manual", Preferences.NETWORK_PROXY_DETECTION_MANUAL } },
				getFieldEditorParent()));
		// The host, port and credential fields can be edited in either mode, but ProxyProvider
		// reads them only when Manual is chosen.
		addField(new StringFieldEditor(Preferences.NETWORK_PROXY_HOST, "Proxy host", getFieldEditorParent()));
		// The port is free text; when it is blank, ProxyProvider uses port 80.
		addField(new StringFieldEditor(Preferences.NETWORK_PROXY_PORT, "Proxy port", getFieldEditorParent()));
		addField(new StringFieldEditor(Preferences.NETWORK_PROXY_USERNAME, "Proxy username", getFieldEditorParent()));
		addField(new StringFieldEditor(Preferences.NETWORK_PROXY_PASSWORD, "Proxy password", getFieldEditorParent()));
		addField(new BooleanFieldEditor(Preferences.NETWORK_IGNORE_CERT_ERRORS, "Ignore certificate errors", getFieldEditorParent()));
		addField(new IntegerFieldEditor(Preferences.CONNECTION_TIMEOUT_SECS, "Connection timeout (seconds)", getFieldEditorParent()));
		addField(new IntegerFieldEditor(Preferences.READ_TIMEOUT_SECS, "Read timeout (seconds)", getFieldEditorParent()));
	}
}
