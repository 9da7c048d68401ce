/*
 * Holds the single saved Favorites list and a per-connection cache of which sobjects it matches.
 * Every change goes through save, which cleans up the list, applies the license limit, writes the
 * workspace JSON and starts a background refresh. That refresh rebuilds the cache for connected
 * connections and publishes events so views redraw. The cache is filled lazily by
 * getConnectionFavoriteMap, and it is also rebuilt when an sobject list is refreshed or a
 * connection disconnects.
 */
package com.raldefen.realfire.internal.favorite;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.favorite.model.ConnectionFavorite;
import com.raldefen.realfire.internal.favorite.model.Favorite;
import com.raldefen.realfire.internal.favorite.model.FavoriteType;
import com.raldefen.realfire.internal.favorite.model.Favorites;
import com.raldefen.realfire.internal.event.Subscriptions;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class FavoritesManager {
	
	public static final FavoritesManager INSTANCE = new FavoritesManager();
	
	private Favorites favorites;
	private EventService events = EventService.INSTANCE;
	private WorkspaceManager workspace = WorkspaceManager.instance;
	private Subscriptions eventBus = new Subscriptions();
	
	/**
	 * Keyed by connection id, then by lower-cased sobject name. An entry exists only after
	 * getConnectionFavoriteMap has built it, and refreshFavorites clears the whole cache.
	 */
	private Map<String, Map<String, ConnectionFavorite>> connectionFavorites = new ConcurrentHashMap<>();
	
	public FavoritesManager() {
		// Load saved favorites
		this.favorites = workspace.readJsonOrNew(workspace.getFavoritesPath(), Favorites.class);
		// save back to apply license limits
		save();
		
		// Either event can change which sobjects a connection exposes, so the cache is rebuilt.
		eventBus.subscribe(EventType.SobjectList_Refreshed, 
				e -> refreshFavorites());
		eventBus.subscribe(EventType.Connection_Disconnected, 
				e -> refreshFavorites());
	}
	
	private void applyLicenseLimit() {
		// Incase there is no license, no limits
		if (LicenseService.INSTANCE.loadLicense() == null) {
			return;
		}
		
		int max = LicenseFeatures.INSTANCE.getItemLimit();
		// A limit of zero removes every favorite. The empty check also returns before partition,
		// because an empty list yields no parts and get(0) would fail.
		if (max == 0 || favorites.getFavorites().isEmpty()) {
			favorites.getFavorites().clear();
			return;
		}
		
		// Keeps only the first max entries: with 7 favorites and max 5, partition gives parts of 5
		// and 2 and the first is kept. save runs cleanup first, so these are the first max entries
		// by name.
		List<List<Favorite>> parts = Lists.partition(favorites.getFavorites(), max);
		favorites.setFavorites(parts.get(0));
	}
	
	public List<Favorite> getFavoriteList() {
		return favorites.getFavorites();
	}
	
	public Favorites getFavorites() {
		return favorites;
	}
	
	public void addSobject(String name) {
		add(new Favorite(FavoriteType.sobject, name));
	}

	/**
	 * License check is added here.
	 */
	public Favorite add(Favorite fav) {
		LicenseFeatures.INSTANCE.requireEssentialPlus("Favorites");
		favorites.add(fav);
		save();
		return fav;
	}
	
	public void save() {
		// Order matters: cleanup dedupes and sorts so the license cut keeps a name-ordered prefix,
		// and the file written is the already-limited list.
		favorites.cleanup();
		applyLicenseLimit();
		workspace.writeJson(workspace.getFavoritesPath(), favorites);
		// The refresh runs as a job, so the per-connection cache keeps its old contents until the
		// job clears it.
		refreshFavorites();
	}
	
	public void removeSobject(SalesforceConnection conn, String name) {
		removeFavorite(conn, new Favorite(FavoriteType.sobject, name));
	}
	
	public void removeFavorite(SalesforceConnection conn, Favorite fav) {
		if (fav == null) return;
		// A connection limits matching to favorites whose connection list is empty or includes
		// that connection's name; null skips the test.
		favorites.remove(conn, fav);
		save();
	}
	
	public void openFavoriteDetails(String connId) {
		SalesforceConnection conn = ConnectionService.INSTANCE.findById(connId);
		if (conn == null) return;
		// Describes only favorites whose details are stale, then opens an editor for each object
		// returned.
		List<SobjectDetails> objects = conn.describeObjectsIfStale(getFavoriteNames(connId));
		objects.forEach(o -> ActionsManager.INSTANCE.openObjectEditor(conn, o.getName()));
	}
	
	public void refreshFavoriteDetails(String connId) {
		SalesforceConnection conn = ConnectionService.INSTANCE.findById(connId);
		if (conn == null) return;
		// Passes all favorite names with the flag set and opens no editors, unlike
		// openFavoriteDetails.
		conn.describeObjects(getFavoriteNames(connId), true);
	}
	
	public void refreshFavoriteRecordCounts(String connId, boolean accurate) {
		SalesforceConnection conn = ConnectionService.INSTANCE.findById(connId);
		if (conn == null) return;
		
		conn.refreshRecordCounts(getFavoriteNames(connId), accurate);
	}
	
	/**
	 * Names come from the cache, which is built for the connection if it is not there yet.
	 */
	private List<String> getFavoriteNames(String connId) {
		return getConnectionFavorites(connId).stream()
				.map(v -> v.getName())
				.collect(Collectors.toList());
	}

	private void refreshFavorites() {
		Utils.createJob("Refreshing Favorites...", monitor -> {
			// Summaries of favorites cached before the refresh are collected first, so views can
			// also redraw objects that stopped being favorites.
			List<SobjectSummary> refreshed = new ArrayList<>();
			this.connectionFavorites.forEach((connId, favorites) -> {
				SalesforceConnection conn = ConnectionService.INSTANCE.findById(connId);
				// A cached connection that no longer exists contributes nothing.
				if (conn == null) return;
				
				Map<String, ConnectionFavorite> favMap = connectionFavorites.get(connId);
				if (favMap != null) {
					favMap.forEach((name, favorite) -> {
						SobjectSummary so = conn.findSobjectSummary(name, monitor);
						if (so != null) refreshed.add(so);
					});
				}
			});
			
			// After the cache is cleared, getConnectionFavorites rebuilds it for each connected
			// connection, and the summaries of the current favorites are added to the same list.
			this.connectionFavorites.clear();
			ConnectionService.INSTANCE.getConnectedConnections().forEach 
			(conn -> {
				getConnectionFavorites(conn.getId()).forEach(fav -> {
					SobjectSummary so = conn.findSobjectSummary(fav.getName(), monitor);
					refreshed.add(so);
				});
			});
			
			events.publish(EventType.Favorites_Refreshed);
			// Favorites_Refreshed goes out once, then one Entity_Updated for each collected
			// summary, old and new.
			refreshed.forEach(so -> events.publish(EventType.Entity_Updated, so));
		});
	}

	public List<ConnectionFavorite> getConnectionFavorites(String connId) {
		return Dtils.listOf(getConnectionFavoriteMap(connId).values());
	}
	
	/**
	 * Builds a connection's map on first use from its sobject list, keeping each sobject that
	 * Favorites.isFavorite matches by connection name, type and name or pattern. An unknown id
	 * also caches an empty map, so later calls return empty until a refresh clears the cache.
	 */
	public Map<String, ConnectionFavorite> getConnectionFavoriteMap(String connId) {
		Map<String, ConnectionFavorite> favMap = this.connectionFavorites.get(connId);
		if (favMap == null) {
			Map<String, ConnectionFavorite> newFavMap = new ConcurrentHashMap<>();
			
			SalesforceConnection conn = ConnectionService.INSTANCE.findById(connId);
			if (conn != null) {
				List<SobjectSummary> objects = conn.getSobjectsList(false).getSobjects();
				objects.stream()
					.filter(so -> favorites.isFavorite(conn.getName(), FavoriteType.sobject, so.getName()))
					.forEach(so -> {
						// Keyed lower-case so isFavorite can look up a name in any case.
						newFavMap.put(
								so.getName().toLowerCase(), 
								new ConnectionFavorite(FavoriteType.sobject, so.getName())
									.setLabel(so.getLabel())
									.setConnName(conn.getName())
									.setConnId(conn.getId())
								);
					});
			}
			
			this.connectionFavorites.put(connId, newFavMap);
			favMap = newFavMap;
		}
		return favMap;
	}
	
	public void replaceFavorites(List<Favorite> list) {
		favorites.setFavorites(list);
		save();
	}

	public boolean isFavorite(String connId, String logicalName) {
		// Answers from the cache, not from the patterns, so a name counts only if its sobject
		// appears in the connection's sobject list.
		return getConnectionFavoriteMap(connId).containsKey(logicalName.toLowerCase());
	}
}
