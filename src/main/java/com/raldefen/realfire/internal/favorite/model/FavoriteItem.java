/*
 * A single favorite bound to one connection by id, with a name, an optional label and a creation
 * time. equals and hashCode use only connectionId, name and type. Two items for the same object on
 * the same connection are therefore equal even when their ids, labels or creation times differ,
 * which suits sets and map keys.
 */
package com.raldefen.realfire.internal.favorite.model;

import com.raldefen.realfire.internal.ui.Utils;

import java.time.ZonedDateTime;

public class FavoriteItem {

	/**
	 * Each new item gets a fresh id; setId can replace it.
	 */
	private String id = Utils.newUuid();
	private FavoriteType type;
	private String connectionId;
	private String name;
	private String label;
	/**
	 * Defaults to the construction time; setCreatedDatetime replaces it.
	 */
	private ZonedDateTime createdDatetime = ZonedDateTime.now();
	
	public FavoriteItem() {
	}
	
	public FavoriteItem(String connectionId, FavoriteType type, String name) {
		this.connectionId = connectionId;
		this.type = type;
		this.name = name;
	}
	
	public String getId() {
		return id;
	}
	
	public FavoriteItem setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public FavoriteItem setName(String name) {
		this.name = name;
		return this;
	}

	public ZonedDateTime getCreatedDatetime() {
		return createdDatetime;
	}

	public FavoriteItem setCreatedDatetime(ZonedDateTime createdDatetime) {
		this.createdDatetime = createdDatetime;
		return this;
	}

	public FavoriteType getType() {
		return type;
	}

	public FavoriteItem setType(FavoriteType type) {
		this.type = type;
		return this;
	}

	public String getConnectionId() {
		return connectionId;
	}

	public FavoriteItem setConnectionId(String connectionId) {
		this.connectionId = connectionId;
		return this;
	}

	@Override
	public int hashCode() {
		// Combines the same three fields that equals compares, using the usual multiplier of 31,
		// so equal items share a hash; a null field contributes zero.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((connectionId == null) ? 0 : connectionId.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class check, so an instance of a subclass never equals a FavoriteItem.
		if (getClass() != obj.getClass())
			return false;
		FavoriteItem other = (FavoriteItem) obj;
		if (connectionId == null) {
			if (other.connectionId != null)
				return false;
		} else if (!connectionId.equals(other.connectionId))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		// Enum values are compared by identity.
		if (type != other.type)
			return false;
		return true;
	}

	public String getLabel() {
		return label;
	}

	public FavoriteItem setLabel(String label) {
		this.label = label;
		return this;
	}

	@Override
	public String toString() {
		// Shows only the connection id and the name; type, label and id are left out.
		return new StringBuilder("FavoriteItem [connectionId=")
				.append(connectionId).append(", name=")
				.append(name).append("]")
				.toString();
	}
}
