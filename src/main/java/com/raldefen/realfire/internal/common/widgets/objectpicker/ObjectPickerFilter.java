/*
 * Decides whether an object summary appears in an object picker, using boolean switches set
 * through setters that return this so they can be chained. isShown applies three steps in order: a
 * namespace test against the connection's org namespace, then a favorites shortcut, then
 * isTypeShown, which maps the object's category to one switch. The namespace and favorites steps
 * run only when a connection is given, so with a null connection only the category decides.
 */
package com.raldefen.realfire.internal.common.widgets.objectpicker;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.ObjectType;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.favorite.FavoritesManager;

import java.util.ArrayList;
import java.util.List;

public class ObjectPickerFilter implements JsonSerializable {
	/**
	 * When true, an object marked favorite for the connection is shown whatever its category.
	 */
	private boolean includeFavorites = true;
	
	/**
	 * These are the category switches read by isTypeShown. Data, settings and metadata categories
	 * start shown, while history, sharing, change events, platform events, feeds and other types
	 * start hidden.
	 */
	private boolean showCustomData = true;
	private boolean showStandardData = true;
	private boolean showCustomSettings = true;
	private boolean showCustomMetadata = true;
	private boolean showMetadata = true;
	private boolean showHistory = false;
	private boolean showSharing = false;
	
	private boolean showChangeEvents = false;
	private boolean showPlatformEvents = false;

	private boolean showFeeds = false;
	private boolean showOtherTypes = false;
	/**
	 * Together with hideOrgLocal this drives the namespace test in isShown. With both true, as by
	 * default, that test hides nothing.
	 */
	private boolean orgLocalOnly = true;
	private boolean hideOrgLocal = true;
	
	private List<String> ignoredNames = new ArrayList<>();

	public boolean isIncludeFavorites() {
		return includeFavorites;
	}

	/**
	 * Chainable, e.g. new ObjectPickerFilter().setShowHistory(true).setShowFeeds(true) configures
	 * a filter in one expression.
	 */
	public ObjectPickerFilter setIncludeFavorites(boolean includeFavorites) {
		this.includeFavorites = includeFavorites;
		return this;
	}

	public boolean isShowCustomData() {
		return showCustomData;
	}


	public ObjectPickerFilter setShowCustomData(boolean showCustomData) {
		this.showCustomData = showCustomData;
		return this;
	}


	public boolean isShowStandardData() {
		return showStandardData;
	}


	public ObjectPickerFilter setShowStandardData(boolean showStandardData) {
		this.showStandardData = showStandardData;
		return this;
	}


	public boolean isShowCustomSettings() {
		return showCustomSettings;
	}


	public ObjectPickerFilter setShowCustomSettings(boolean showCustomSettings) {
		this.showCustomSettings = showCustomSettings;
		return this;
	}


	public boolean isShowMetadata() {
		return showMetadata;
	}


	public ObjectPickerFilter setShowMetadata(boolean showMetadata) {
		this.showMetadata = showMetadata;
		return this;
	}


	public boolean isShowCustomMetadata() {
		return showCustomMetadata;
	}


	public ObjectPickerFilter setShowCustomMetadata(boolean showCustomMetadata) {
		this.showCustomMetadata = showCustomMetadata;
		return this;
	}


	public boolean isShowOtherTypes() {
		return showOtherTypes;
	}


	public ObjectPickerFilter setShowOtherTypes(boolean showOtherTypes) {
		this.showOtherTypes = showOtherTypes;
		return this;
	}

	public boolean isOrgLocalOnly() {
		return orgLocalOnly;
	}

	public ObjectPickerFilter setOrgLocalOnly(boolean orgLocalOnly) {
		this.orgLocalOnly = orgLocalOnly;
		return this;
	}

	public boolean isHideOrgLocal() {
		return hideOrgLocal;
	}

	public ObjectPickerFilter setHideOrgLocal(boolean hideOrgLocal) {
		this.hideOrgLocal = hideOrgLocal;
		return this;
	}
	
	/**
	 * Each listed category reads its own switch. Any category not listed here falls to
	 * showOtherTypes, which starts false.
	 */
	public boolean isTypeShown(ObjectType type) {
		switch(type) {
			case standard_data: return isShowStandardData();
			case metadata: return isShowMetadata();
			case custom_metadata: return isShowCustomMetadata();
			case custom_data: return isShowCustomData();
			case custom_settings: return isShowCustomSettings();
			case history: return isShowHistory();
			case sharing: return isShowSharing();
			case feed: return isShowFeeds();
			case platform_events: return isShowPlatformEvents();
			case change_event: return isShowChangeEvents();
			default: 
				return isShowOtherTypes();
		}
	}
	
	/**
	 * Returns false early on a namespace mismatch, true early for a favorite, and otherwise the
	 * category switch. A favorite still passes through the namespace test first, so it can be
	 * hidden there.
	 */
	public boolean isShown(SalesforceConnection conn, SobjectSummary sObjectInfo) {
		if(conn != null) {
			// if both source and target is checked we will get all objects. owner match is not needed
			if((isOrgLocalOnly() || isHideOrgLocal())
					&& (!isOrgLocalOnly() || !MetadataUtils.isOrgLocal(conn.getOrgNamespace(), sObjectInfo.getNamespace()))
					&& (!isHideOrgLocal() || MetadataUtils.isOrgLocal(conn.getOrgNamespace(), sObjectInfo.getNamespace()))) {
				// Reached with only orgLocalOnly set when the object is not org local, and with
				// only hideOrgLocal set when it is. With neither flag set the first term is false.
				return false;
			}
			
			// Favorites bypass the category switches, so a favorite feed object is shown even with
			// showFeeds off.
			if(isIncludeFavorites() && FavoritesManager.INSTANCE.isFavorite(conn.getId(), sObjectInfo.getName())) {
				return true;
			}
		}

		if(isTypeShown(sObjectInfo.getObjectCategory())) {
			return true;
		}
		
		return false;
	}

	public boolean isShowHistory() {
		return showHistory;
	}

	public ObjectPickerFilter setShowHistory(boolean showHistory) {
		this.showHistory = showHistory;
		return this;
	}

	public boolean isShowSharing() {
		return showSharing;
	}

	public ObjectPickerFilter setShowSharing(boolean showSharing) {
		this.showSharing = showSharing;
		return this;
	}

	public boolean isShowChangeEvents() {
		return showChangeEvents;
	}

	public ObjectPickerFilter setShowChangeEvents(boolean showChangeEvents) {
		this.showChangeEvents = showChangeEvents;
		return this;
	}

	public boolean isShowPlatformEvents() {
		return showPlatformEvents;
	}

	public ObjectPickerFilter setShowPlatformEvents(boolean showPlatformEvents) {
		this.showPlatformEvents = showPlatformEvents;
		return this;
	}

	public boolean isShowFeeds() {
		return showFeeds;
	}

	public ObjectPickerFilter setShowFeeds(boolean showFeeds) {
		this.showFeeds = showFeeds;
		return this;
	}
}
