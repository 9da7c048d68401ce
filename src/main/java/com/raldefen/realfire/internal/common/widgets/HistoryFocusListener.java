package com.raldefen.realfire.internal.common.widgets;

import java.util.List;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * Records the combo's text in its history when it loses focus and lists the history again.
 */
class HistoryFocusListener extends FocusAdapter {

	private final HistoryCombo combo;
	private final String historyKey;
	private final List<String> initialItems;

	HistoryFocusListener(HistoryCombo combo, String historyKey, List<String> initialItems) {
		this.combo = combo;
		this.historyKey = historyKey;
		this.initialItems = initialItems;
	}

	@Override
	public void focusLost(FocusEvent e) {
		// getText records the text in the history; the items are rebuilt and the text kept.
		String text = combo.getText();
		combo.refreshItems(historyKey, initialItems);
		combo.setText(text);
	}
}
