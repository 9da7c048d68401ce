/*
 * Wraps a console stream so that each piece of text printed through it is written by the delegate
 * and also handed to an optional listener. Callers can then follow console output as it is
 * produced.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import java.util.function.Consumer;

import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class CallbackConsoleStream extends MessageConsoleStream {

	/**
	 * May be null, in which case only the delegate is written.
	 */
	private Consumer<String> listener;
	private MessageConsoleStream delegate;

	public CallbackConsoleStream(MessageConsole console,
			MessageConsoleStream delegate, Consumer<String> listener) {
		super(console);
		this.delegate = delegate;
		this.listener = listener;
	}

	/**
	 * Writes to the console first, then forwards the same text. println(String) forwards the
	 * message followed by "\n"; bare println forwards "\n".
	 */
	@Override
	public void print(String message) {
		delegate.print(message);
		if (listener != null)
			listener.accept(message);
	}

	@Override
	public void println() {
		delegate.println();
		if (listener != null)
			listener.accept("\n");
	}

	@Override
	public void println(String message) {
		delegate.println(message);
		if (listener != null)
			listener.accept(message + "\n");
	}

	@Override
	public void setColor(Color newColor) {
		// Only the delegate is recolored, because it is the stream that actually writes the text.
		delegate.setColor(newColor);
	}
}
