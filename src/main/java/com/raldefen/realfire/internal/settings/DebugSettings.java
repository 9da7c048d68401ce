package com.raldefen.realfire.internal.settings;

import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.Date;

/**
 * Developer settings (dev_settings.json, edited in SettingsDialog) and the dates of the next
 * update checks.
 */
public class DebugSettings extends SettingsStore {

	public static final DebugSettings INSTANCE = new DebugSettings();

	/** Where dataloads report they ran. */
	public enum Environment {
		prod, dev
	}

	private DebugSettings() {
		super(() -> WorkspaceManager.instance.getDevSettingsPath());
	}

	public boolean isDebugEnabled() {
		return getBoolean("debugEnabled");
	}

	public String getDataloaderJarFile() {
		return getString("dataloaderJarFile");
	}

	public String getErrorSimulationCode() {
		return getString("errorSimulationCode");
	}

	public boolean isTableSettingsDisabled() {
		return getBoolean("tableSettingsDisabled");
	}

	public boolean isColumnLayoutDisabled() {
		return getBoolean("columnLayoutDisabled");
	}

	public boolean isDataCopyEnabled() {
		return getBoolean("dataCopyEnabled");
	}

	/** An unknown or missing name gives prod. */
	public Environment getEnvironment() {
		String env = getString("environment");
		for (Environment e : Environment.values()) {
			if (e.name().equalsIgnoreCase(env)) {
				return e;
			}
		}
		return Environment.prod;
	}

	public boolean isUpdateCheckDue() {
		return isDue("nextUpdateCheck");
	}

	public void setNextUpdateCheck(Date date) {
		set("nextUpdateCheck", date);
	}

	public boolean isDataloaderUpdateDue() {
		return isDue("nextDataloaderUpdateCheck");
	}

	public void setNextDataloaderUpdateCheck(Date date) {
		set("nextDataloaderUpdateCheck", date);
	}

	/** Due when no date is stored or the stored date has passed. */
	private boolean isDue(String key) {
		Date next = getDate(key);
		return next == null || !next.after(new Date());
	}
}
