package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.common.AbstractAction;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Handler of the commands named after an editor id (Utils.executeCommandWithData): opens that
 * editor on the event data and returns the editor. An AbstractAction as data is wrapped as input.
 */
public class OpenEditorHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		Object data = new RfeExecutionEvent(event).getEventData();
		IEditorInput input = data instanceof AbstractAction ? new ActionEditorInput((AbstractAction) data)
				: (IEditorInput) data;
		return Utils.openEditor2(event.getCommand().getId(), input);
	}

	/**
	 * An action as editor input; equal actions give equal inputs, so their editor is reused.
	 */
	public static class ActionEditorInput implements IEditorInput {
		private final AbstractAction action;

		public ActionEditorInput(AbstractAction action) {
			this.action = action;
		}

		public AbstractAction getAction() {
			return action;
		}

		@Override
		public String getName() {
			return action.getName();
		}

		@Override
		public String getToolTipText() {
			return action.getToolTipText();
		}

		@Override
		public boolean exists() {
			return false;
		}

		@Override
		public ImageDescriptor getImageDescriptor() {
			return null;
		}

		@Override
		public IPersistableElement getPersistable() {
			return null;
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			return null;
		}

		@Override
		public int hashCode() {
			return action.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof ActionEditorInput && action.equals(((ActionEditorInput) obj).action);
		}
	}
}
