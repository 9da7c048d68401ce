/*
 * One favorite entry: a type, one or more names or '*' patterns, and an optional list of
 * connection names it is limited to. The names are read and written as one comma-separated string,
 * and a wildcard matcher over that string is cached until the names change.
 */
package com.raldefen.realfire.internal.favorite.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.WildcardMatcher;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;

public class Favorite {

	/**
	 * Each instance gets a new random id; the id is not part of the dedupe key.
	 */
	private String id = Utils.newUuid();
	private FavoriteType type;
	private List<String> names = new ArrayList<>();
	private List<String> connections = new ArrayList<>();
	/**
	 * Declared transient, so the cached matcher is not stored with the entry and is rebuilt on
	 * demand.
	 */
	private transient WildcardMatcher matcher;
	
	public Favorite() {
	}

	public Favorite(FavoriteType type, String name) {
		this(type, Dtils.listOf(name));
	}
	
	public Favorite(FavoriteType type, List<String> names) {
		this.type = type;
		this.names = Utils.nonNullList(names);
	}

	public String getId() {
		return id;
	}

	public Favorite setId(String id) {
		this.id = id;
		return this;
	}

	public FavoriteType getType() {
		return type;
	}

	public Favorite setType(FavoriteType type) {
		this.type = type;
		return this;
	}

	public String getName() {
		return Dtils.toCsv(this.names);
	}
	
	public Favorite setName(String name) {
		this.setNames(Dtils.fromCsv(name));
		return this;
	}

	public List<String> getNames() {
		return names;
	}

	public Favorite setNames(List<String> names) {
		this.names = Utils.nonNullList(names);
		// Clears the cached matcher so the next getMatcher reflects the new names.
		this.matcher = null;
		return this;
	}
	
	public String getDedupeKey() {
		// Entries with the same type, the same connection list and the same names in the same
		// order give the same key, e.g. sobject##Account for an entry with no connections;
		// Favorites.cleanup keeps one entry per key.
		return type + "#" + Dtils.toCsv(connections) +"#"+ Dtils.toCsv(names);
	}
	
	public WildcardMatcher getMatcher() {
		if (matcher == null) {
			// The pattern is lower-cased once, when the matcher is built.
			matcher = new WildcardMatcher(Dtils.toCsv(names).toLowerCase());
		}
		return matcher;
	}

	public List<String> getConnections() {
		return connections;
	}

	public Favorite setConnections(List<String> connections) {
		this.connections = connections;
		return this;
	}

	public void addConnection(String name) {
		this.connections.add(name);
		// Deduped after adding, so picking the same connection twice from the menu leaves one
		// entry.
		this.connections = Dtils.dedupe(this.connections);
	}

	public void removeConnection(String name) {
		// List.remove(Object) drops only the first equal entry, compared case-sensitively.
		this.connections.remove(name);
	}
}
