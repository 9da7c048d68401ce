// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

import java.time.ZonedDateTime;
import java.util.UUID;

/** An account of an outside data service (a Google account); its id keys the stored credentials. */
public class DataAccount {

	private String id = UUID.randomUUID().toString();
	private String name;
	private DataAccountType type;
	private String username;
	private String details;
	private ZonedDateTime createdAt = ZonedDateTime.now();
	private ZonedDateTime updatedAt;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DataAccountType getType() {
		return type;
	}

	public void setType(DataAccountType type) {
		this.type = type;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public ZonedDateTime getCreatedAt() {
		return createdAt;
	}

	public ZonedDateTime getUpdatedAt() {
		return updatedAt;
	}
}
