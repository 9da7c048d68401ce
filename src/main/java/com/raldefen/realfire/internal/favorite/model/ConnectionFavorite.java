package com.raldefen.realfire.internal.favorite.model;

import com.raldefen.common.core.utils.Dtils;

/**
 * A favorite resolved against one connection: the item it names there, with its label.
 */
public class ConnectionFavorite {

	private final FavoriteType type;
	private final String name;
	private String label;
	private String connName;
	private String connId;

	public ConnectionFavorite(FavoriteType type, String name) {
		this.type = type;
		this.name = name;
	}

	public FavoriteType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public ConnectionFavorite setLabel(String label) {
		this.label = label;
		return this;
	}

	/** The label followed by the name, or the name alone where they are the same. */
	public String getUILabel() {
		if (Dtils.isBlank(label) || label.equalsIgnoreCase(name))
			return name;
		return label + " (" + name + ")";
	}

	public String getConnName() {
		return connName;
	}

	public ConnectionFavorite setConnName(String connName) {
		this.connName = connName;
		return this;
	}

	public String getConnId() {
		return connId;
	}

	public ConnectionFavorite setConnId(String connId) {
		this.connId = connId;
		return this;
	}
}
