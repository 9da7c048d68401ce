// Stand-in for WindowBuilder's org.eclipse.wb.swt.SWTResourceManager, which no registry serves;
// written from its callers. Colours are cached so that one instance serves every caller.
package org.eclipse.wb.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {
	private static final Map<RGB, Color> colors = new HashMap<>();

	/** One of the SWT.COLOR_* system colours, which the display owns. */
	public static Color getColor(int systemColorId) {
		return Display.getCurrent().getSystemColor(systemColorId);
	}

	public static synchronized Color getColor(int red, int green, int blue) {
		return colors.computeIfAbsent(new RGB(red, green, blue), rgb -> new Color(Display.getCurrent(), rgb));
	}
}
