/*
 * Passes each selection event that CheckedSelectionAdapter routes to rfeWidgetSelected on to a
 * Consumer; default selection is not overridden here.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionEvent;

class ConsumerSelectionAdapter extends CheckedSelectionAdapter {
	private final Consumer consumer;
	
	ConsumerSelectionAdapter(Consumer consumer) {
		this.consumer = consumer;		
	}
	
	@Override
	public void rfeWidgetSelected(SelectionEvent event) {
		this.consumer.accept(event);
	}

}
