/*
 * Lists saved favorites from every currently connected connection in a filterable table and opens
 * the object editor for the chosen ones. The toolbar is built before the table because the table's
 * filter listener writes into the toolbar's search box. The table is filled once when built and
 * again whenever Favorites_Refreshed is published. In the free edition only a notice is shown and
 * nothing is subscribed.
 */
package com.raldefen.realfire.internal.view.favorites;

import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.favorite.FavoritesManager;
import com.raldefen.realfire.internal.favorite.model.ConnectionFavorite;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class FavoritesView extends SubscribedComposite {

	private Toolbar toolbar;
	private DatatableViewer<ConnectionFavorite> table;
	private FavoritesManager favoriteStore = FavoritesManager.INSTANCE;

	public FavoritesView(Composite parent) {
		super(parent);

		if (LicenseFeatures.INSTANCE.isFree()) {
			new MessagePanel(this, "Favorites feature is available in Essential+ editions");
			return;
		}

		buildToolbar(this);
		buildTable(this);
		subs.subscribe(EventType.Favorites_Refreshed, event -> refreshFavorites());
	}

	private void refreshFavorites() {
		// The reload is posted to the UI thread and skipped if the table has been disposed by
		// then, since the view can close before the event is handled.
		Utils.runInUiThread(() -> {
			if (!Utils.isDisposed2(table)) {
				loadFavorites();
			}
		});
	}

	/**
	 * Rebuilds the whole list each time, so favorites of connections that are not connected are
	 * left out.
	 */
	private void loadFavorites() {
		List<ConnectionFavorite> entries = new ArrayList<>();
		ConnectionService.INSTANCE.getConnectedConnections()
				.forEach(p -> entries.addAll(favoriteStore.getConnectionFavorites(p.getId())));
		table.setItems(entries);
	}

	private void buildToolbar(Composite parent) {
		toolbar = new Toolbar(parent);
		toolbar.onFilter(p -> applyFilter());
		toolbar.addSeparator();
		toolbar.addMenu("Settings", "icons2/gearPlain.png", p -> {
			p.addItem("Manage Favorites", () -> ActionsManager.INSTANCE.openFavorites());
		});
		toolbar.addSeparator();
		toolbar.build();
	}

	private void buildTable(Composite parent) {
		DataTableBuilder<ConnectionFavorite> builder = new DataTableBuilder<>();
		builder.setName(getClass().getSimpleName());
		builder.setOpenHandler(this::openFavorites);
		builder.setMenuContributor(this::addOpenMenu);
		builder.setCheckable(false);
		builder.setFilterListener(p -> toolbar.setSearchText(p));
		builder.setTitle("Favorites");

		// Every row gets the same icon; the connection column is tinted with that connection's
		// colour.
		builder.addColumn("Name", ColumnType.text, 400, p -> p.getUILabel(), p -> {
			return UIResources.getImage("icons2/functionRun.png");
		});

		builder.addColumn("Connection", ColumnType.text, 200, p -> p.getConnName())
				.setBackgroundColor(p -> ConnectionService.INSTANCE.getColorById(p.getConnId()));

		builder.addColumn("Type", ColumnType.text, 75, p -> p.getType());

		this.table = new DatatableViewer<>(parent, builder);
		loadFavorites();
	}

	/**
	 * Opens one object editor per favorite, looking its connection up by id.
	 */
	private void openFavorites(List<ConnectionFavorite> favorites) {
		for (ConnectionFavorite fav : favorites) {
			ActionsManager.INSTANCE.openObjectEditor(ConnectionService.INSTANCE.findById(fav.getConnId()), fav.getName());
		}
	}

	private void addOpenMenu(MenuBuilder builder) {
		// The selection is read when the menu is built, so Open acts on the rows selected at that
		// moment; with nothing selected no item is added.
		List<ConnectionFavorite> selectedItems = table.getSelectedItems();
		if (selectedItems.isEmpty()) {
			return;
		}
		builder.addItem("Open", () -> openFavorites(selectedItems));
	}

	private void applyFilter() {
		table.setPatternFilter(toolbar.getSearchText());
	}

	@Override
	public boolean setFocus() {
		return Utils.focusControl(table);
	}

}
