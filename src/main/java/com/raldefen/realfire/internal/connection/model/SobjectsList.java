/*
 * Holds an org's sobject summaries and finds them by name through a lower-case index built lazily.
 * getSobjectSummary builds the index on first use, add keeps it current once it exists, and
 * setSobjects or clearCache drop it so the next lookup rebuilds it from the list. setConnection
 * pushes the connection and its id onto every summary already in the list; summaries added later
 * don't get it.
 */
package com.raldefen.realfire.internal.connection.model;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sobjects list of one org, as REST /sobjects answers it ("sobjects"), with its refresh times.
 * Lookups by name ignore case and go through an index that clearCache drops.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SobjectsList {

	private List<SobjectSummary> sobjects = new ArrayList<>();
	private ZonedDateTime lastRefereshDatetime;
	private ZonedDateTime retrievedDatetime;

	/**
	 * Both fields are transient, so neither is serialized; byName stays null until the first
	 * lookup and after clearCache.
	 */
	private transient SalesforceConnection connection;
	private transient Map<String, SobjectSummary> byName;

	public List<SobjectSummary> getSobjects() {
		return sobjects;
	}

	public SobjectsList setSobjects(List<SobjectSummary> sobjects) {
		this.sobjects = sobjects;
		clearCache();
		return this;
	}

	public SobjectsList add(SobjectSummary summary) {
		sobjects.add(summary);
		// While the index is null nothing needs updating, because the next lookup rebuilds it from
		// the list, this entry included.
		if (byName != null) {
			byName.put(summary.getName().toLowerCase(), summary);
		}
		return this;
	}

	public SobjectSummary getSobjectSummary(String name) {
		if (name == null) {
			return null;
		}
		// Building into a local map and publishing it only when complete keeps a half-filled index
		// out of byName.
		Map<String, SobjectSummary> map = byName;
		if (map == null) {
			map = new HashMap<>();
			for (SobjectSummary s : sobjects) {
				if (s != null && s.getName() != null) {
					map.put(s.getName().toLowerCase(), s);
				}
			}
			byName = map;
		}
		// Only the queried name is trimmed, so " Account " finds the entry stored as account;
		// entries with a null name never enter the index.
		return map.get(name.trim().toLowerCase());
	}

	public void clearCache() {
		byName = null;
	}

	@JsonIgnore
	public SalesforceConnection getConnection() {
		return connection;
	}

	/**
	 * The connection is handed on to every summary.
	 */
	public SobjectsList setConnection(SalesforceConnection connection) {
		this.connection = connection;
		sobjects.forEach(s -> {
			if (s != null) {
				s.setConnection(connection);
				// A null connection clears the id on every summary as well.
				s.setConnectionId(connection == null ? null : connection.getId());
			}
		});
		return this;
	}

	public ZonedDateTime getLastRefereshDatetime() {
		return lastRefereshDatetime;
	}

	public SobjectsList setLastRefereshDatetime(ZonedDateTime lastRefereshDatetime) {
		this.lastRefereshDatetime = lastRefereshDatetime;
		return this;
	}

	public ZonedDateTime getRetrievedDatetime() {
		return retrievedDatetime;
	}

	public SobjectsList setRetrievedDatetime(ZonedDateTime retrievedDatetime) {
		this.retrievedDatetime = retrievedDatetime;
		return this;
	}
}
