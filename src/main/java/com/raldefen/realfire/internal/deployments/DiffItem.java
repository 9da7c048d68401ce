package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.sfdc.model.DiffStatus;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * One named part (file) of a component compared between source and target. A missing side is null.
 */
@Getter
@Setter
public class DiffItem {
	private String name;
	private Object sourceContent;
	private Object targetContent;

	public DiffItem(String name, Object sourceContent, Object targetContent) {
		this.name = name;
		this.sourceContent = sourceContent;
		this.targetContent = targetContent;
	}

	public DiffStatus getDiffStatus() {
		if (sourceContent == null && targetContent == null) {
			return DiffStatus.same;
		}
		if (sourceContent == null) {
			return DiffStatus.deleted;
		}
		if (targetContent == null) {
			return DiffStatus.added;
		}
		return Objects.deepEquals(sourceContent, targetContent) ? DiffStatus.same : DiffStatus.modified;
	}

	/**
	 * The language of the part, from its file name; null when unknown.
	 */
	public EditorLanguage getContentType() {
		String n = name == null ? "" : name.toLowerCase();
		if (n.endsWith(".cls") || n.endsWith(".trigger")) {
			return EditorLanguage.apex;
		}
		if (n.endsWith(".json")) {
			return EditorLanguage.json;
		}
		if (n.endsWith(".xml") || n.endsWith(".object") || n.contains("-meta") || !n.contains(".")) {
			return EditorLanguage.xml;
		}
		return null;
	}
}
