/*
 * Wraps an IConsole as the input of ConsoleSearchEditor. Its name, tooltip and image come from the
 * console, and it is never persisted. Equality and hash follow the console, so two inputs for the
 * same console are equal.
 */
package com.raldefen.realfire.ui.editor.consolesearch;

import java.util.Objects;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.console.IConsole;

/**
 * The console whose text a ConsoleSearchEditor filters.
 */
public class ConsoleSearchEditorInput implements IEditorInput {
	private final IConsole console;

	public ConsoleSearchEditorInput(IConsole console) {
		this.console = console;
	}

	public IConsole getConsole() {
		return console;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Adapts only to types the console itself is an instance of; any other type gives null.
		return adapter.isInstance(console) ? adapter.cast(console) : null;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return console.getImageDescriptor();
	}

	@Override
	public String getName() {
		// A console named "Apex" shows as "Filter: Apex", which is also the tooltip.
		return "Filter: " + console.getName();
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return getName();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConsoleSearchEditorInput && Objects.equals(console, ((ConsoleSearchEditorInput) obj).console);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(console);
	}
}
