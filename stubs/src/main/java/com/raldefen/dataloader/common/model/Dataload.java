// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/** A saved data load: its steps run in order by the dataloader process. */
public class Dataload {

	private String id;
	private String name;
	private ZonedDateTime created_at;
	private List<DataloadStep> steps = new ArrayList<>();
	private DataloadNotifications notifications;

	public String getId() {
		return id;
	}

	public Dataload setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ZonedDateTime getCreated_at() {
		return created_at;
	}

	public void setCreated_at(ZonedDateTime created_at) {
		this.created_at = created_at;
	}

	public List<DataloadStep> getSteps() {
		return steps;
	}

	public DataloadNotifications getNotifications() {
		return notifications;
	}

	public void setNotifications(DataloadNotifications notifications) {
		this.notifications = notifications;
	}

	/** Numbers the steps from 1 in list order. */
	public void fillStepIndices() {
		for (int i = 0; i < steps.size(); i++) {
			steps.get(i).setIndex(i + 1);
		}
	}
}
