/*
 * Paints an object access cell as a centred strip of 18-pixel icons, one per access letter,
 * wrapped in a BackgroundPainter so the cell background is still drawn. The letters present in the
 * cell's access code choose the enabled or disabled image for each slot.
 */
package com.raldefen.realfire.internal.compareprosets.objects;

import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectPermission;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.painter.cell.AbstractCellPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.BackgroundPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.ICellPainter;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Paints an object access cell as six icons, Create, Read, Update, Delete, View All and Modify All,
 * each greyed when not granted. The cell value is an ObjectPermission or its access code (e.g. "CRU").
 */
public class ObjectSecurityImagePainter extends AbstractCellPainter {
	/**
	 * CODES[i] pairs with ICONS[i], so both arrays must keep the same length and order.
	 */
	private static final String[] CODES = { "C", "R", "U", "D", "V", "M" };
	private static final String[] ICONS = { "access_create", "access_read", "access_update", "access_delete",
			"access_viewall", "access_modifyall" };
	private static final int SIZE = 18;

	public static ICellPainter create() {
		return new BackgroundPainter(new ObjectSecurityImagePainter());
	}

	private String getAccessCode(Object value) {
		if (value instanceof ObjectPermission)
			return ((ObjectPermission) value).getAccessCode();
		// Any other value is painted from its toString, so a plain code string such as "CRU" works
		// the same way.
		return value == null ? null : value.toString();
	}

	@Override
	public void paintCell(ILayerCell cell, GC gc, Rectangle bounds, IConfigRegistry configRegistry) {
		String code = getAccessCode(cell.getDataValue());
		// A null code, as for an unavailable cell, paints only the background.
		if (code == null)
			return;
		// This centres the strip. In a 150-pixel-wide cell, 6 icons take 108 pixels, so the strip
		// starts 21 pixels in; a cell narrower than 108 pixels starts the strip at its left edge.
		int x = bounds.x + Math.max(0, (bounds.width - SIZE * CODES.length) / 2);
		int y = bounds.y + Math.max(0, (bounds.height - SIZE) / 2);
		for (int i = 0; i < CODES.length; i++) {
			// Letters are found with contains, so their order in the code does not matter. A
			// missing letter selects the disabled name, for example access_delete_disabled.png.
			Image image = UIResources.getImage(ICONS[i] + (code.contains(CODES[i]) ? "" : "_disabled") + ".png");
			// If an image is missing, its slot is left blank but keeps its place, so the other
			// icons do not shift.
			if (image != null)
				gc.drawImage(image, x + i * SIZE, y);
		}
	}

	@Override
	public int getPreferredWidth(ILayerCell cell, GC gc, IConfigRegistry configRegistry) {
		return SIZE * CODES.length;
	}

	@Override
	public int getPreferredHeight(ILayerCell cell, GC gc, IConfigRegistry configRegistry) {
		return SIZE;
	}
}
