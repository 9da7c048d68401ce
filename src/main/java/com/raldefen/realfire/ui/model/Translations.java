package com.raldefen.realfire.ui.model;

import com.sforce.soap.metadata.CustomLabelTranslation;

/**
 * The translations of one language, as retrieved from the metadata api.
 */
public class Translations {

	private final com.sforce.soap.metadata.Translations translations;

	public Translations(com.sforce.soap.metadata.Translations translations) {
		this.translations = translations;
	}

	/**
	 * An empty translation when the label has none in this language.
	 */
	public CustomLabelTranslation getCustomLabelTranslation(String name) {
		for (CustomLabelTranslation t : translations.getCustomLabels()) {
			if (t.getName().equals(name)) {
				return t;
			}
		}
		return new CustomLabelTranslation();
	}
}
