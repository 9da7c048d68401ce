/*
 * JSON-serializable holder for a list of FavoriteItem; the setter passes its input through
 * Utils.nonNullList before storing it.
 */
package com.raldefen.realfire.internal.favorite.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;

public class FavoritesContent implements JsonSerializable {

	private List<FavoriteItem> items = new ArrayList<>();

	public List<FavoriteItem> getItems() {
		return items;
	}

	public FavoritesContent setItems(List<FavoriteItem> items) {
		this.items = Utils.nonNullList(items);
		return this;
	}
}
