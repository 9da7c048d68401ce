/*
 * Adapts NatTable's dark theme to this application's grid font and colors. The constructor
 * overwrites the protected style fields that DarkNatTableThemeConfiguration has already set in its
 * own constructor. The theme reads those fields later, when it is applied. The body selection, the
 * header selection and the selection anchor all share one highlight background with black text,
 * while even and odd rows alternate between two dark shades. getDefaultCellStyle builds the base
 * style of every body cell from the same fields, so a change to defaultBgColor or
 * defaultBorderStyle here affects all cells.
 */
package com.raldefen.realfire.internal.common.grid;

import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.nebula.widgets.nattable.style.BorderStyle;
import org.eclipse.nebula.widgets.nattable.style.BorderStyle.LineStyleEnum;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.IStyle;
import org.eclipse.nebula.widgets.nattable.style.Style;
import org.eclipse.nebula.widgets.nattable.style.theme.DarkNatTableThemeConfiguration;

public class DarkDatagridTheme extends DarkNatTableThemeConfiguration {
	public DarkDatagridTheme() {
		defaultSelectionFont = Utils.getGridFont();
		defaultFont = Utils.getGridFont();

		cHeaderBgColor = UIResources.getColor("#383D3F");
		cHeaderFgColor = UIResources.getColor("#C9C9C9");
		cHeaderSelectionBgColor = UIResources.getColor("#AFB339");
		cHeaderSelectionFgColor = cHeaderFgColor;

		defaultBgColor = UIResources.getColorWidgetBg();
		defaultFgColor = UIResources.getColor("#C9C9C9");
		evenRowBgColor = UIResources.getColor("#252525");
		oddRowBgColor = UIResources.getColor("#0E0E0E");
		defaultSelectionBgColor = UIResources.getColor("#AFB339");
		defaultSelectionFgColor = UIResources.getColor("#000000");
		selectionAnchorSelectionBgColor = UIResources.getColor("#AFB339");
		selectionAnchorSelectionFgColor = UIResources.getColor("#000000");

		// The anchor cell is marked by a solid one-pixel red border; the other cells get the
		// dash-dot black border below.
		selectionAnchorBorderStyle = new BorderStyle(1, UIResources.getColorRed(), LineStyleEnum.SOLID);
		defaultBorderStyle = new BorderStyle(1, UIResources.getColor("#000000"), LineStyleEnum.DASHDOT);
	}

	@Override
	protected IStyle getDefaultCellStyle() {
		IStyle style = new Style();
		style.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, defaultBgColor);
		style.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, defaultFgColor);
		// Gradient colors equal the plain ones, so a gradient painter that uses them draws a flat
		// fill.
		style.setAttributeValue(CellStyleAttributes.GRADIENT_BACKGROUND_COLOR, defaultBgColor);
		style.setAttributeValue(CellStyleAttributes.GRADIENT_FOREGROUND_COLOR, defaultFgColor);
		style.setAttributeValue(CellStyleAttributes.HORIZONTAL_ALIGNMENT, defaultHAlign);
		style.setAttributeValue(CellStyleAttributes.VERTICAL_ALIGNMENT, defaultVAlign);
		style.setAttributeValue(CellStyleAttributes.FONT, defaultFont);
		style.setAttributeValue(CellStyleAttributes.IMAGE, defaultImage);
		style.setAttributeValue(CellStyleAttributes.BORDER_STYLE, defaultBorderStyle);
		style.setAttributeValue(CellStyleAttributes.PASSWORD_ECHO_CHAR, defaultPWEchoChar);
		style.setAttributeValue(CellStyleAttributes.TEXT_DECORATION, defaultTextDecoration);
		return style;
	}

}
