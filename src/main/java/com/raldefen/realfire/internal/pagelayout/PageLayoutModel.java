/*
 * Holds the rows gathered by PageLayoutLoader in five lists, one per kind of layout element, plus
 * the connection used to load them. The loader appends rows through the add methods, and each
 * panel passes a list from a getter to its table. The getters return the model's own list objects.
 */
package com.raldefen.realfire.internal.pagelayout;

import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.List;

public class PageLayoutModel {

	private List<Record> fields;
	private List<Record> customButtons;
	private List<Record> buttonExclusions;
	private List<Record> relatedLists;
	private List<Record> pages;

	private SalesforceConnection connection;

	/**
	 * All lists start empty, so a model returned early by the loader gives empty tables.
	 */
	public PageLayoutModel(SalesforceConnection conn) {
		this.fields = Dtils.listOf();
		this.customButtons = Dtils.listOf();
		this.buttonExclusions = Dtils.listOf();
		this.relatedLists = Dtils.listOf();
		this.pages = Dtils.listOf();
		this.connection = conn;
	}

	public List<Record> getFields() {
		return fields;
	}

	public List<Record> getRelatedLists() {
		return relatedLists;
	}

	public List<Record> getButtonExclusions() {
		return buttonExclusions;
	}

	public List<Record> getPages() {
		return pages;
	}

	public void addField(Record field) {
		this.fields.add(field);
	}

	public void addButtonExclusion(Record btnExclusion) {
		this.buttonExclusions.add(btnExclusion);
	}

	public void addPage(Record page) {
		this.pages.add(page);
	}

	public void addRelatedList(Record relatedList) {
		this.relatedLists.add(relatedList);
	}

	public List<Record> getCustomButtons() {
		return customButtons;
	}

	public void addCustomButton(Record button) {
		this.customButtons.add(button);
	}

	public SalesforceConnection getConnection() {
		return connection;
	}
}
