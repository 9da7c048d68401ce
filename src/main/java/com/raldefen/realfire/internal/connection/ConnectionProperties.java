package com.raldefen.realfire.internal.connection;

import org.eclipse.core.runtime.QualifiedName;

/**
 * Persistent property keys kept on a connection's workspace project.
 */
public class ConnectionProperties {
	public static final QualifiedName METADATA_PATH = new QualifiedName("com.raldefen.realfire", "metadataPath");
}
