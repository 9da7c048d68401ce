package com.raldefen.realfire.internal.common;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;

/**
 * What a selection dialog offers: its title, the items with their label provider, the items that
 * start selected and those that start checked. Setters return this.
 */
public class SelectorBuilder<T> {

	private String title;
	private List<T> items = new ArrayList<>();
	private ILabelProvider labelProvider;
	private List<T> selected = new ArrayList<>();
	private List<T> checked = new ArrayList<>();

	public SelectorBuilder<T> title(String title) {
		this.title = title;
		return this;
	}

	public SelectorBuilder<T> items(List<T> items) {
		this.items = items;
		return this;
	}

	public SelectorBuilder<T> labelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
		return this;
	}

	public SelectorBuilder<T> selected(List<T> selected) {
		this.selected = selected;
		return this;
	}

	public SelectorBuilder<T> checked(List<T> checked) {
		this.checked = checked;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public List<T> getItems() {
		return items;
	}

	public ILabelProvider getLabelProvider() {
		return labelProvider;
	}

	public List<T> getSelected() {
		return selected;
	}

	public List<T> getChecked() {
		return checked;
	}
}
