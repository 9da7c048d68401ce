/*
 * An editable combo whose drop-down mixes fixed starting items with text previously entered under
 * a history key, kept in a shared TextHistoryService. Setting or reading the text records it, and
 * a focus listener also works with the same key and items. A final Clear History entry wipes the
 * stored history when it is chosen.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.TextHistoryService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class HistoryCombo extends Combo {
	
	private String historyKey = null;
	
	/**
	 * One store shared by every HistoryCombo; the key keeps their histories apart.
	 */
	static TextHistoryService historyStore = TextHistoryService.instance;
	
	public HistoryCombo(Composite panel, String historyKey, List<String> initialItems) {
		
		super(panel, SWT.NONE);
		
		this.historyKey = historyKey;
		
		setLayout(new FillLayout(SWT.HORIZONTAL));
	    
		refreshItems(historyKey, initialItems);
		
	    addFocusListener(new HistoryFocusListener(this, historyKey, initialItems));
	    
	    addSelectionListener(Utils.createSelectionAdapter(i -> {
	    	 // Choosing the sentinel entry clears the field and the stored history, then rebuilds
	    	 // the list from the initial items alone.
	    	 if(getText().equals("----- Clear History -----")) {
	    		 // Clearing the text records an empty entry, which the clearHistory call just
	    		 // after it removes.
	    		 setText("");
	    		 historyStore.clearHistory(historyKey);
	    		 refreshItems(historyKey, initialItems);
	    	 }
	    }));
	   
	}

	final void refreshItems(String historyKey, List<String> initialItems) {
		List<String> items = new ArrayList<>();
		items.addAll(Dtils.initList(initialItems));
		List<String> previousItems = historyStore.getHistory(historyKey);
		// Each history entry is moved to the end, so it appears only once even when it is also an
		// initial item. Example: initial [a, b] with history [b, c] gives [a, b, c], followed by
		// the Clear entry.
		for(String item : previousItems) {
			items.remove(item);
			items.add(item);
		}
		// Added after the loop, so it is always the last entry.
		items.add("----- Clear History -----");
	    setItems((String[])(items.toArray(new String[items.size()])));

	}


	@Override
	protected void checkSubclass () {
		/**
		 * enable subclass
		 */
	}
	

	@Override
	public void setText(String string) {
		super.setText(string);
		// Every programmatic set is recorded, including the empty text set while clearing.
		historyStore.addEntry(historyKey, string);
	}
	
	
	public void clearHistory() {
		// Only the store is cleared; the drop-down keeps its items until refreshItems runs.
		historyStore.clearHistory(historyKey);;
	}
	
	// reading the text also records it in the history
	@Override
	public String getText() {
		String text = super.getText();
		historyStore.addEntry(historyKey, text);
		return text;
	}
	
}
