/*
 * Tunes NatTable's modern theme for the grid. It sets the grid font, uses white and odd-row colors
 * for striping, and takes the selection and anchor border colors from DatagridColors. Header
 * selection colors are set to the normal header colors, so selected headers look the same as
 * unselected ones. Selected cells keep the default text color.
 */
package com.raldefen.realfire.internal.common.grid;

import com.raldefen.realfire.internal.ui.DatagridColors;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.nebula.widgets.nattable.style.BorderStyle;
import org.eclipse.nebula.widgets.nattable.style.BorderStyle.LineStyleEnum;
import org.eclipse.nebula.widgets.nattable.style.theme.ModernNatTableThemeConfiguration;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;

public class ModernDatagridTheme extends ModernNatTableThemeConfiguration {
	public ModernDatagridTheme() {
		defaultSelectionFont = Utils.getGridFont();
		defaultFont = Utils.getGridFont();

		// These right-hand values are the superclass fields already set by its constructor, which
		// runs before this body.
		cHeaderSelectionBgColor = cHeaderBgColor;
		cHeaderSelectionFgColor = cHeaderFgColor;

		evenRowBgColor = GUIHelper.COLOR_WHITE;
		oddRowBgColor = DatagridColors.oddRowBgColor;

		defaultSelectionBgColor = DatagridColors.selectionBgColor;
		defaultSelectionFgColor = defaultFgColor;

		selectionAnchorSelectionBgColor = DatagridColors.selectionBgColor;
		selectionAnchorSelectionFgColor = defaultFgColor;

		selectionAnchorBorderStyle = new BorderStyle(1, DatagridColors.anchorBorderColor, LineStyleEnum.SOLID);
	}

}
