/*
 * Message console whose new streams copy their output to a listener set through
 * setMessageListener. The listener is captured when a stream is created, so it must be set before
 * newMessageStream to reach that stream.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import java.util.function.Consumer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class StreamingMessageConsole extends MessageConsole {

	private Consumer<String> messageListener;

	public StreamingMessageConsole(String name, ImageDescriptor imageDescriptor) {
		super(name, imageDescriptor);
	}

	public void setMessageListener(Consumer<String> listener) {
		this.messageListener = listener;
	}

	@Override
	public MessageConsoleStream newMessageStream() {
		return new CallbackConsoleStream(this,
				super.newMessageStream(), messageListener);
	}
}
