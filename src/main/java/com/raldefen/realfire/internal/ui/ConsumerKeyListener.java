/*
 * Adapts a Consumer to SWT's KeyListener: each key press is passed to it, while key releases are
 * ignored.
 */
package com.raldefen.realfire.internal.ui;

import java.util.function.Consumer;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

class ConsumerKeyListener implements KeyListener {
	private final Consumer consumer;
	
	ConsumerKeyListener(Consumer consumer) {
		this.consumer = consumer;		
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		this.consumer.accept(e);
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}
}
