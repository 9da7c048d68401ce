// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.utils.UILabelProvider;

/** Category of an sobject, mostly told by its name. */
public enum ObjectType implements UILabelProvider {
	standard_data, custom_data, custom_settings, custom_metadata(Suffix.__mdt), platform_events(Suffix.__e),
	external_data(Suffix.__x), big_object(Suffix.__b), metadata, history, sharing, feed, change_event, tag, localization,
	stats, knowledge_article;

	/** API name endings of custom object kinds. */
	public enum Suffix {
		__mdt, __e, __x, __b
	}

	private final Suffix suffix;

	ObjectType() {
		this(null);
	}

	ObjectType(Suffix suffix) {
		this.suffix = suffix;
	}

	public Suffix getSuffix() {
		return suffix;
	}

	/** Objects defined in the org rather than by Salesforce. */
	public boolean isCustom() {
		return this == custom_data || this == custom_settings || suffix != null;
	}

	public boolean isHistory() {
		return this == history;
	}

	/** Objects whose describe can be completed from their CustomObject metadata. */
	public boolean isMetadataEnrichable() {
		return this == standard_data || this == custom_data || this == custom_settings || this == custom_metadata;
	}

	@Override
	public String getUILabel() {
		String s = name().replace('_', ' ');
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
