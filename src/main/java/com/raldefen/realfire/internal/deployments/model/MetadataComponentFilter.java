package com.raldefen.realfire.internal.deployments.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.WildcardMatcher;
import com.raldefen.common.sfdc.model.MetadataResource;

import java.time.ZonedDateTime;

/**
 * The component filter of the metadata picker. Text fields match ignoring case, as a part of the
 * value or as comma separated wildcard patterns; dates bound the range inclusively. Call
 * updateSearchers after changing the fields.
 */
public class MetadataComponentFilter {
	public boolean showOrgLocal = true;
	public boolean showPackagedApps;
	public String name;
	public String parent;
	public String createdBy;
	public ZonedDateTime createdDateFrom;
	public ZonedDateTime createdDateTo;
	public String modifiedBy;
	public ZonedDateTime modifiedDateFrom;
	public ZonedDateTime modifiedDateTo;

	private WildcardMatcher nameSearcher = searcher(null);
	private WildcardMatcher parentSearcher = searcher(null);
	private WildcardMatcher createdBySearcher = searcher(null);
	private WildcardMatcher modifiedBySearcher = searcher(null);

	public void updateSearchers() {
		nameSearcher = searcher(name);
		parentSearcher = searcher(parent);
		createdBySearcher = searcher(createdBy);
		modifiedBySearcher = searcher(modifiedBy);
	}

	private static WildcardMatcher searcher(String text) {
		if (Dtils.isBlank(text)) {
			return new WildcardMatcher(null);
		}
		return new WildcardMatcher(text.contains("*") || text.contains(",") ? text : "*" + text.trim() + "*");
	}

	/**
	 * A component without namespace, or with the org's own one, is org local; any other is from a
	 * packaged app. A null component never matches.
	 */
	public boolean isMatches(String orgNamespace, MetadataResource res) {
		if (res == null) {
			return false;
		}
		boolean local = Dtils.isBlank(res.getNamespace()) || Dtils.equalsIgnoreCase(res.getNamespace(), orgNamespace);
		if (local ? !showOrgLocal : !showPackagedApps) {
			return false;
		}
		return nameSearcher.isMatches(res.getName())
				&& parentSearcher.isMatches(res.getParent())
				&& createdBySearcher.isMatches(res.getCreatedByName())
				&& modifiedBySearcher.isMatches(res.getLastModifiedByName())
				&& inRange(res.getCreatedDate(), createdDateFrom, createdDateTo)
				&& inRange(res.getLastModifiedDate(), modifiedDateFrom, modifiedDateTo);
	}

	private static boolean inRange(ZonedDateTime value, ZonedDateTime from, ZonedDateTime to) {
		if (from == null && to == null) {
			return true;
		}
		return value != null && (from == null || !value.isBefore(from)) && (to == null || !value.isAfter(to));
	}
}
