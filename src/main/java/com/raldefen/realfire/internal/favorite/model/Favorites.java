/*
 * The saved favorites list, serializable as JSON, plus the matching rules that decide whether a
 * connection's sobject is a favorite. cleanup normalizes the list and isFavorite tests a name
 * against every entry. remove takes names out, splitting multi-name entries rather than dropping
 * them.
 */
package com.raldefen.realfire.internal.favorite.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Favorites implements JsonSerializable {

	private List<Favorite> favorites = new ArrayList<>();

	public List<Favorite> getFavorites() {
		return favorites;
	}

	public Favorites setFavorites(List<Favorite> items) {
		this.favorites = Utils.nonNullList(items);
		return this;
	}
	
	public void clear() {
		this.favorites.clear();
	}
	
	public void add(Favorite fav) {
		this.favorites.add(fav);
	}
	
	/**
	 * Drops entries with no type or a blank name, keeps one entry per dedupe key and sorts by the
	 * joined name, rewriting the existing list object in place.
	 */
	public void cleanup() {
		Map<String, Favorite> map = Dtils.toStringMap(
				Dtils.filter(favorites, fav ->
					fav.getType() != null && Dtils.isNotBlank(fav.getName())), 
				fav -> fav.getDedupeKey());
		this.favorites.clear();
		this.favorites.addAll(map.values());
		this.favorites.sort(TypeUtils.compare(v -> v.getName()));
	}

	public boolean isFavorite(String connName, FavoriteType type, String name) {
		// If the list changes during the scan, the whole check is retried until it completes.
		try {
			return this.favorites.stream()
				.filter(f -> isMatches(f, connName, type, name, false))
				.findFirst().isPresent();
		} catch(ConcurrentModificationException e) {
			// The list was modified while iterating; try again
			return isFavorite(connName, type, name);
		}
	}

	/**
	 * The type must be equal. A non-empty connection list excludes other connections, but a blank
	 * connName skips that test. An exact case-insensitive match on the joined names then wins.
	 * Otherwise preciseMatch checks each comma-separated name, e.g. entry 'Account,Contact'
	 * matches 'contact'; without preciseMatch the wildcard matcher decides.
	 */
	private boolean isMatches(Favorite fav, String connName, FavoriteType type, String name, boolean preciseMatch) {
		if (fav == null) return false;
		if (fav.getType() != type) return false;
		
		if (Dtils.isNotBlank(fav.getConnections()) && 
				Dtils.isNotBlank(connName) && 
				!Dtils.containsIgnoreCase(fav.getConnections(), connName)) {
			return false;
		}
		
		if (fav.getName().equalsIgnoreCase(name)) return true;
		
		if (preciseMatch) return Dtils.containsIgnoreCase(Dtils.fromCsv(fav.getName()), name);
		
		return fav.getMatcher().matches(name);
	}

	public void remove(SalesforceConnection conn, Favorite fav) {
		// Builds and assigns a new list rather than editing the old one in place.
		this.favorites = this.favorites.stream()
			.filter(f -> {
				boolean matches = isMatches(f, conn == null ? null : conn.getName(), 
						fav.getType(), fav.getName(), true);
				// An entry such as 'Account,Contact' that matches a removal of 'Contact' is kept
				// as 'Account'. A matching entry with a single name, or whose whole name equals
				// the removed name, is dropped.
				if (matches && f.getName().contains(",") && !f.getName().equalsIgnoreCase(fav.getName())) {
					List<String> names =  Dtils.fromCsv(f.getName());
					f.setName(Dtils.toCsv(names.stream()
						.filter(n -> !n.equalsIgnoreCase(fav.getName()))
						.collect(Collectors.toList())));
					return true;
				} else {
					return !matches;
				}
			})
			.collect(Collectors.toList());
	}

}
