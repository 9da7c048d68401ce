/*
 * Adapts a Consumer to SWT's SelectionListener, sending both normal and default selection (such as
 * Enter or a double-click) to the same Consumer, each call wrapped in Utils.runChecked.
 */
package com.raldefen.realfire.internal.ui;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class ConsumerSelectionListener implements SelectionListener {
	private final Consumer consumer;
	
	ConsumerSelectionListener(Consumer consumer) {
		this.consumer = consumer;		
	}
	
	@Override
	public void widgetSelected(SelectionEvent event) {
		Utils.runChecked(() -> consumer.accept(event));
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
		Utils.runChecked(() -> consumer.accept(event));
	}

}
