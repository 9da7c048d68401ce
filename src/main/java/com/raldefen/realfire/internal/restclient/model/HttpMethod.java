package com.raldefen.realfire.internal.restclient.model;

/**
 * HTTP methods the REST explorer can send.
 */
public enum HttpMethod {
	GET, POST, PATCH, PUT, HEAD, OPTIONS, DELETE, UNKNOWN
}
