/*
 * A plain url entry with chainable setters, whose identity rests only on a generated id.
 */
package com.raldefen.realfire.internal.urls.model;

import com.raldefen.realfire.internal.ui.Utils;

public class UrlEntry {
	/**
	 * Each new entry gets its own id here. equals and hashCode compare only this id, so two
	 * entries with the same name, type and url are still different.
	 */
	private String id = Utils.uniqueTimestamp();
	/**
	 * New entries start as connection urls.
	 */
	private UrlType type = UrlType.connection;
	private String name, sobject, url;

	public String getSobject() {
		return sobject;
	}

	public UrlEntry setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}

	/**
	 * With a null id the hash is 31, which agrees with equals treating two null ids as equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UrlEntry other = (UrlEntry) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public String getName() {
		return name;
	}

	public UrlEntry setName(String name) {
		this.name = name;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public UrlEntry setUrl(String url) {
		this.url = url;
		return this;
	}

	public UrlType getType() {
		return type;
	}

	/**
	 * A null type counts as not a connection.
	 */
	public boolean isConnUrl() {
		if(type != null && type == UrlType.connection) return true;
		return false;
	}
	
	public UrlEntry setType(UrlType type) {
		this.type = type;
		return this;
	}
}
