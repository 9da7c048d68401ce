/*
 * Holds the options of an Apex loop run as a JsonSerializable bean whose setters all return this
 * for chaining. Setters store values as given, with no range or null checks. Getters hand back the
 * held delay and notification objects rather than copies.
 */
package com.raldefen.realfire.internal.apexlooper.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.DelaySettings;
import com.raldefen.dataloader.common.model.DataloadNotifications;

public class ApexLooperSettings implements JsonSerializable {

	private String inputFile;
	/**
	 * Defaults to a single run; setLoopCount accepts any int, including zero or a negative value.
	 */
	private int loopCount = 1;
	
	private int beforeRunDelay = 0;
	/**
	 * Starts non-null, but setBetweenRunDelaySettings accepts null, after which the getter returns
	 * null.
	 */
	private DelaySettings betweenRunDelaySettings = new DelaySettings();
	
	/**
	 * Clearing the console, capturing history and continuing after errors all default to on.
	 */
	private boolean clearConsole = true;
	private boolean captureHistory = true;
	private boolean continueOnError = true;
	/**
	 * Defaults to 1000 retries; setRetryAttempts stores any int it is given.
	 */
	private int retryAttempts = 1000;
	/**
	 * Saving logs defaults to off and saveLogsDir to null; nothing here ties the directory to the
	 * flag.
	 */
	private boolean saveLogs;
	private String saveLogsDir;
	
	/**
	 * Starts as a default DataloadNotifications, so the getter is non-null until a null is set.
	 */
	private DataloadNotifications notificationSettings = new DataloadNotifications();
	
	public String getInputFile() {
		return inputFile;
	}
	public ApexLooperSettings setInputFile(String inputFile) {
		this.inputFile = inputFile;
		return this;
	}
	public int getLoopCount() {
		return loopCount;
	}
	public ApexLooperSettings setLoopCount(int times) {
		this.loopCount = times;
		return this;
	}
	public boolean isSaveLogs() {
		return saveLogs;
	}
	public ApexLooperSettings setSaveLogs(boolean saveLogs) {
		this.saveLogs = saveLogs;
		return this;
	}
	public String getSaveLogsDir() {
		return saveLogsDir;
	}
	public ApexLooperSettings setSaveLogsDir(String saveLogsDir) {
		this.saveLogsDir = saveLogsDir;
		return this;
	}
	public int getBeforeRunDelay() {
		return beforeRunDelay;
	}
	public ApexLooperSettings setBeforeRunDelay(int initialDelay) {
		this.beforeRunDelay = initialDelay;
		return this;
	}
	public boolean isClearConsole() {
		return clearConsole;
	}
	public ApexLooperSettings setClearConsole(boolean clearConsole) {
		this.clearConsole = clearConsole;
		return this;
	}
	public boolean isContinueOnError() {
		return continueOnError;
	}
	public ApexLooperSettings setContinueOnError(boolean continueOnError) {
		this.continueOnError = continueOnError;
		return this;
	}
	public DelaySettings getBetweenRunDelaySettings() {
		return betweenRunDelaySettings;
	}
	public ApexLooperSettings setBetweenRunDelaySettings(DelaySettings delaySettings) {
		this.betweenRunDelaySettings = delaySettings;
		return this;
	}
	public DataloadNotifications getNotificationSettings() {
		return notificationSettings;
	}
	public ApexLooperSettings setNotificationSettings(DataloadNotifications notifications) {
		this.notificationSettings = notifications;
		return this;
	}
	public boolean isCaptureHistory() {
		return captureHistory;
	}
	public ApexLooperSettings setCaptureHistory(boolean captureHistory) {
		this.captureHistory = captureHistory;
		return this;
	}
	public int getRetryAttempts() {
		return retryAttempts;
	}
	public ApexLooperSettings setRetryAttempts(int retryCount) {
		this.retryAttempts = retryCount;
		return this;
	}
	
	
}
