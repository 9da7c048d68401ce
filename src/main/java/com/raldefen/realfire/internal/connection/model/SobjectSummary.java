package com.raldefen.realfire.internal.connection.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.ZonedDateTime;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One entry of the sobjects list (REST /sobjects), with the EntityDefinition flags added later and
 * the last record count. A record count of -1 means not retrieved yet.
 */
@Accessors(chain = true)
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class SobjectSummary extends SobjectBase {

	private boolean activateable;
	private boolean createable;
	/**
	 * Kept as sent; isCustom of the base class derives the answer from the category.
	 */
	@Getter(AccessLevel.NONE)
	private boolean custom;
	private boolean customSetting;
	private boolean deletable;
	private boolean deprecatedAndHidden;
	private boolean feedEnabled;
	private boolean hasSubtypes;
	private String labelPlural;
	private boolean layoutable;
	private boolean mergeable;
	private boolean mruEnabled;
	private boolean queryable;
	private boolean replicateable;
	private boolean retrieveable;
	private boolean searchable;
	private boolean triggerable;
	private boolean undeletable;
	private boolean updateable;

	private boolean autoActivityCaptureEnabled;
	private boolean everCreatable;
	private boolean everDeletable;
	private boolean everUpdatable;
	private boolean searchLayoutable;
	private boolean compactLayoutable;
	private boolean workflowEnabled;
	private boolean customizable;
	private boolean processEnabled;
	private String externalSharingModel;
	private String internalSharingModel;
	private String masterLabel;
	private String documentation;

	private boolean toolingApiObject;
	private boolean toolingApiOnlyObject;

	private long recordCount = -1;
	private ZonedDateTime recordCountRefreshedTime;

	/**
	 * The operations allowed on the object, e.g. "CRUD" or "R".
	 */
	public String getCrud() {
		return (createable ? "C" : "") + (queryable ? "R" : "") + (updateable ? "U" : "") + (deletable ? "D" : "");
	}

	/**
	 * Big objects carry the __b suffix.
	 */
	public boolean isObjectTypeBigObject() {
		return getName() != null && getName().toLowerCase().endsWith("__b");
	}
}
