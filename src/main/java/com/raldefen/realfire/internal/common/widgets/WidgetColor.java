/*
 * Fixed set of named colors, each carrying a hex color string returned by getHex.
 */
package com.raldefen.realfire.internal.common.widgets;

public enum WidgetColor {
	red("#C1615A"),
	green("#63BE63"),
	orange("#c9ba9b"),
	purple("#6B44C0");

	private String hex;

	WidgetColor(String hex) {
	    this.hex = hex;
    }

	public String getHex() {
		return hex;
	}
}
