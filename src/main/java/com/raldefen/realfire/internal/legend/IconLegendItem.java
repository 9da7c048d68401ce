package com.raldefen.realfire.internal.legend;

/** One icon shown in the icons legend: its image path, category and meaning. */
public class IconLegendItem {

	private final String iconPath;
	private final String category;
	private final String description;

	public IconLegendItem(String iconPath, String category, String description) {
		this.iconPath = iconPath;
		this.category = category;
		this.description = description;
	}

	public String getIconPath() {
		return iconPath;
	}

	public String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}
}
