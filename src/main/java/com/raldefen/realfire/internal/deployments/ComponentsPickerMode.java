package com.raldefen.realfire.internal.deployments;

/**
 * What a components picker is opened for, and how it behaves in that case: whether components can
 * be checked, whether source and target are compared, and which org the list comes from.
 */
public enum ComponentsPickerMode {
	retrieve(true, false, false, false, true),
	upsert(true, true, false, false, false),
	pre_delete(true, false, false, true, false),
	post_delete(true, false, false, true, false),
	compare(false, true, false, false, false),
	packagexmlselect(true, false, false, false, true),
	view(false, false, true, false, true);

	private final boolean selectable;
	private final boolean diffMode;
	private final boolean browseMode;
	private final boolean targetBased;
	private final boolean sourceOnly;

	ComponentsPickerMode(boolean selectable, boolean diffMode, boolean browseMode, boolean targetBased,
			boolean sourceOnly) {
		this.selectable = selectable;
		this.diffMode = diffMode;
		this.browseMode = browseMode;
		this.targetBased = targetBased;
		this.sourceOnly = sourceOnly;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public boolean isDiffMode() {
		return diffMode;
	}

	public boolean isBrowseMode() {
		return browseMode;
	}

	/**
	 * Delete modes list the components of the target org.
	 */
	public boolean isTargetBased() {
		return targetBased;
	}

	public boolean isSourceOnly() {
		return sourceOnly;
	}

	public boolean requiresTarget() {
		return !sourceOnly;
	}

	public boolean isShowSourceAndTarget() {
		return !sourceOnly;
	}

	/**
	 * Only browsing lets the user switch the org.
	 */
	public boolean isShowSourceSelector() {
		return browseMode;
	}

	/**
	 * A comparison also lists components deleted on one side.
	 */
	public boolean isIncludeDeleted() {
		return diffMode;
	}

	/**
	 * The org local / packaged preferences narrow every list but that of a delete.
	 */
	public boolean isApplyPreferences() {
		return !targetBased;
	}

	/**
	 * Wildcard members (*) only mean something in a retrieve request or a package.xml.
	 */
	public boolean supportsWildcards() {
		return this == retrieve || this == packagexmlselect;
	}
}
