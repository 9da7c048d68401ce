package com.raldefen.realfire.internal.ui;

import com.raldefen.realfire.ui.UIResources;

import org.eclipse.swt.graphics.Color;

/**
 * Colours of the light grid theme; read first on the UI thread, when a grid is themed.
 */
public class DatagridColors {

	public static final Color oddRowBgColor = UIResources.getColor("#F5F7FA");
	public static final Color selectionBgColor = UIResources.getColor("#CCE4F7");
	public static final Color anchorBorderColor = UIResources.getColorRed();
}
