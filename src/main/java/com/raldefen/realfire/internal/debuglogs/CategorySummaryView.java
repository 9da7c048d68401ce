/*
 * Paints, on every paint event, one row per log category that has entries: a label with the
 * category's summed block time and its share of the log span, and a timeline bar. Each entry is
 * drawn as a filled mark at its start time. Rows come in LogCategory declaration order, because an
 * EnumMap iterates by ordinal. refresh only asks for a repaint; all the numbers are recomputed
 * from the content each time.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogEntry;
import com.raldefen.realfire.internal.debuglogs.model.LogCategory;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * One row per log category: its share of the log's time, and a timeline of when its entries ran.
 */
public class CategorySummaryView extends Canvas {
	private static final int LABEL_WIDTH = 260;
	private static final int ROW_HEIGHT = 22;

	private final DebugLogContent content;

	public CategorySummaryView(Composite parent, DebugLogContent content) {
		super(parent, SWT.DOUBLE_BUFFERED);
		this.content = content;
		addPaintListener(this::paint);
	}

	public void refresh() {
		redraw();
	}

	private void paint(PaintEvent event) {
		GC gc = event.gc;
		List<DebugLogEntry> entries = content.getEntries();
		if (entries.isEmpty()) {
			gc.drawText("No entries", 5, 5, true);
			return;
		}
		long start = entries.get(0).getStartTime();
		// The span runs from the first entry's start to the last one's start, and is at least 1 so
		// that a one-entry log does not divide by zero.
		long total = Math.max(1, entries.get(entries.size() - 1).getStartTime() - start);
		Map<LogCategory, Long> times = new EnumMap<>(LogCategory.class);
		// Sums each category's block nanos; categories with no entries get no key and so no row.
		entries.forEach(e -> times.merge(e.getEventType().getCategory(), e.getBlockNanos(), Long::sum));
		// Timeline width is the client width less the label column and a 5-pixel margin, at least
		// 1 pixel.
		int width = Math.max(1, getClientArea().width - LABEL_WIDTH - 5);
		int y = 5;
		for (var time : times.entrySet()) {
			RGB rgb = Utils.parseRgb(time.getKey().getColor());
			gc.setBackground(SWTResourceManager.getColor(rgb.red, rgb.green, rgb.blue));
			// For example, 3,000,000 ns in a 12,000,000 ns span shows "3 ms (25%)".
			gc.drawText(time.getKey().name() + "  " + Utils.formatLongNumber(time.getValue() / 1_000_000) + " ms ("
					+ Math.round(time.getValue() * 100.0 / total) + "%)", 5, y + 2, true);
			gc.drawRectangle(LABEL_WIDTH, y, width, ROW_HEIGHT - 4);
			for (DebugLogEntry e : entries) {
				if (e.getEventType().getCategory() != time.getKey())
					continue;
				// Maps the start offset linearly onto the bar: with width 400 and span 1,000,000
				// ns, an offset of 250,000 ns lands at 260 + 100 = 360.
				int x = LABEL_WIDTH + (int) ((e.getStartTime() - start) * width / total);
				// Marks are at least 1 pixel wide so that very short entries stay visible.
				gc.fillRectangle(x, y + 1, Math.max(1, (int) (e.getBlockNanos() * width / total)), ROW_HEIGHT - 5);
			}
			y += ROW_HEIGHT;
		}
	}
}
