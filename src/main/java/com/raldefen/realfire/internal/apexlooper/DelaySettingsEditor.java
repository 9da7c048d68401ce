/*
 * Edits a DelaySettings value through a delay-type combo and a text field of "key=value" pairs
 * separated by semicolons. setDelaySettings keeps the object and fills the widgets from it.
 * getDelaySettings parses the widgets back into that same object, so the caller's instance changes
 * in place. Choosing a type replaces the text with an example for that type.
 */
package com.raldefen.realfire.internal.apexlooper;

import com.raldefen.common.core.utils.DelaySettings;
import com.raldefen.common.core.utils.DelayType;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.TrimmedTextField;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class DelaySettingsEditor extends SubscribedPanel {
	
	private OptionCombo typeCombo;
	private TrimmedTextField propertiesText;
	
	private DelaySettings delaySettings = new DelaySettings();
	

	public DelaySettingsEditor(Composite parent) {
		super(parent, SWT.NONE, 2);
		setLayoutData(Utils.grabHorizontalGridData());
		
		typeCombo = new OptionCombo(this, Dtils.mapOf(
			"none", "None",
			"fixed","Fixed",
			"random", "Random",
			"exponential", "Exponential"
		), "fixed");
		typeCombo.addModifyListener(Utils.createModifyListener(e -> updateHint()));
		
		propertiesText = new TrimmedTextField(this);
		
		updateHint();
		refreshFields();
	}
	
	private void updateHint() {
		DelayType type = getDelayType();
		switch (type) {
		case fixed:
		case exponential:
			propertiesText.setText("delay=1000");
			break;
		case random:
			propertiesText.setText("min=1000; max=10000");
			break;
		default:
			propertiesText.setText("");
			break;
		}
	}

	private DelayType getDelayType() {
		return DelayType.valueOf(typeCombo.getText());
	}

	public DelaySettings getDelaySettings() {
		saveProperties();
		return delaySettings;
	}
	
	private void saveProperties() {
		delaySettings.setType(getDelayType());
			
		Map<String, Object> props = new HashMap<>();
			
		// Blank text becomes "delay=0". A pair without exactly one "=" is dropped, and a repeated
		// key keeps its last value, so "min=1000; max=10000" gives {min: "1000", max: "10000"}.
		String[] pairs = Dtils.firstNotBlank(propertiesText.getText(), "delay=0").split(";");
		for (String pair : pairs) {
			String[] parts = pair.split("=");
			if (parts.length == 2) {
				props.put(parts[0].trim(), parts[1].trim());
			}
		}
		delaySettings.setProperties(props);
	}

	public DelaySettingsEditor setDelaySettings(DelaySettings delaySettings) {
		this.delaySettings = Dtils.firstNotNull(delaySettings, new DelaySettings());
		refreshFields();
		return this;
	}

	private void refreshFields() {
		// The type is set before the properties so that a hint written on the type change is
		// overwritten by the stored values.
		typeCombo.setText(this.delaySettings.getType().name());
		StringBuilder sb = new StringBuilder();
		this.delaySettings.getProperties().keySet().forEach(k -> {
			sb.append("; " + k + "=" + this.delaySettings.getProperties().get(k));
		});
		// Only the leading semicolon is stripped, so {delay: 1000} becomes " delay=1000".
		propertiesText.setText(StringUtils.stripStart(sb.toString(), ";"));
	}

}
