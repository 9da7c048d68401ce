/*
 * Adapts a Consumer to mouse double-clicks only, running it through Utils.runChecked; other mouse
 * events keep MouseAdapter's empty handlers.
 */
package com.raldefen.realfire.internal.ui;

import java.util.function.Consumer;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class ConsumerMouseAdapter extends MouseAdapter {
	private final Consumer consumer;
	
	ConsumerMouseAdapter(Consumer consumer) {
		this.consumer = consumer;		
	}
	
	@Override
	public void mouseDoubleClick(MouseEvent event) {
		Utils.runChecked(() -> consumer.accept(event));
	}

}
