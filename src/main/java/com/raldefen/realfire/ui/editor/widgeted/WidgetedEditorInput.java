package com.raldefen.realfire.ui.editor.widgeted;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input of the WidgetedEditor: it builds the editor's widget and names and images its tab.
 */
public abstract class WidgetedEditorInput implements IEditorInput {
	private Consumer<String> titleCallback = title -> {};

	public abstract Control createWidget(Composite parent);

	public Image getImage() {
		return null;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		Image image = getImage();
		return image == null ? null : ImageDescriptor.createFromImage(image);
	}

	@Override
	public String getToolTipText() {
		return getName();
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	/**
	 * Called before the editor disposes the widget.
	 */
	public void preDispose() {
	}

	/**
	 * Called when the editor is saved; inputs with unsaved state override it.
	 */
	public void save(IProgressMonitor monitor) {
	}

	public void setTitleCallback(Consumer<String> titleCallback) {
		this.titleCallback = titleCallback;
	}

	/**
	 * Renames the editor tab; forwards to the callback the editor sets.
	 */
	public Consumer<String> getTitleCallback() {
		return title -> titleCallback.accept(title);
	}

}
