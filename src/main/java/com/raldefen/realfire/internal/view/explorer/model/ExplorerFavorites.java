/*
 * Group node listing the connection's favorite sobjects. Loading it reads the favorites stored
 * under this connection's id and turns each one into an object node backed by the connection's
 * sobject summary.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.favorite.FavoritesManager;
import com.raldefen.realfire.internal.favorite.model.ConnectionFavorite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The connection's favorite objects.
 */
public class ExplorerFavorites extends ExplorerBase {

	public ExplorerFavorites(ExplorerConnection parent) {
		super(parent, parent.getConnection());
	}

	@Override
	public String getName() {
		return "Favorites";
	}

	@Override
	protected String getImageId() {
		return "addtoworkset.gif";
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		List<ExplorerBase> list = new ArrayList<>();
		for (ConnectionFavorite fav : FavoritesManager.INSTANCE.getConnectionFavorites(connection.getId())) {
			SobjectSummary so = connection.getSobjectSummary(fav.getName());
			// A favorite whose name has no sobject summary on this connection is left out of the
			// list.
			if (so != null) {
				list.add(new ExplorerObject(this, so));
			}
		}
		return list;
	}
}
