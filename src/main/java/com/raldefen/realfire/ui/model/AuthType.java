package com.raldefen.realfire.ui.model;

/**
 * How a connection logs in.
 */
public enum AuthType {
	oauth, credentials
}
