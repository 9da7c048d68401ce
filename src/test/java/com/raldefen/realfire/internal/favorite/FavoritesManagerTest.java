/*
 * Drives the shared FavoritesManager.INSTANCE against a workspace set once for the class. After
 * each change it checks the names read back from the favorites JSON file. Because the manager is a
 * singleton, each test sets its own starting list instead of relying on what another left.
 */
package com.raldefen.realfire.internal.favorite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.favorite.model.Favorite;
import com.raldefen.realfire.internal.favorite.model.FavoriteType;
import com.raldefen.realfire.internal.favorite.model.Favorites;
import com.raldefen.realfire.internal.license.features.LicenseException;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.model.ConnectionConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The favorites list as the explorer and the favorites dialog change it, stored in a temp workspace. */
class FavoritesManagerTest {
	@TempDir
	static Path ws;
	private final FavoritesManager m = FavoritesManager.INSTANCE;

	@BeforeAll
	static void workspace() throws Exception {
		StandInConnection.useWorkspace(ws);
	}

	/**
	 * Reads the saved file rather than the manager's memory, so the checks prove each change was
	 * written. A multi-object favorite's name reads as its names joined by a comma.
	 */
	private static List<String> saved() {
		WorkspaceManager wm = WorkspaceManager.instance;
		return wm.readJson(wm.getFavoritesPath(), Favorites.class).getFavorites().stream().map(Favorite::getName)
				.collect(Collectors.toList());
	}

	@Test
	void replacesAndRemovesFavorites() {
		// Four favorites go in and two are saved: the duplicate Lead collapses to one, and the
		// blank " " name is dropped.
		m.replaceFavorites(new ArrayList<>(List.of(new Favorite(FavoriteType.sobject, List.of("Account", "Contact")),
				new Favorite(FavoriteType.sobject, "Lead"), new Favorite(FavoriteType.sobject, "Lead"),
				new Favorite(FavoriteType.sobject, " "))));
		assertEquals(List.of("Account,Contact", "Lead"), saved());

		// Removing "contact" under a connection named Dev turns "Account,Contact" into "Account",
		// so the match ignores case. The call with a null connection removes Lead, leaving only
		// Account.
		m.removeSobject(new SalesforceConnection(new ConnectionConfig().setName("Dev")), "contact");
		m.removeSobject(null, "Lead");
		assertEquals(List.of("Account"), saved());
	}

	/** Adding a favorite needs an Essential+ licence. */
	@Test
	void addRefusesWithoutLicence() {
		// Clears the list first, so the emptiness check after the refused add depends on this test
		// alone.
		m.replaceFavorites(new ArrayList<>());
		assertThrows(LicenseException.class, () -> m.addSobject("Account"));
		assertEquals(List.of(), saved());
	}
}
