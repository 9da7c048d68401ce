package com.raldefen.realfire.ui.model;

/**
 * A static resource of a connection.
 */
public class StaticResource {
}
