/*
 * Workbench editor that shows a widget built either by a function given at construction or by a
 * WidgetedEditorInput. init only stores the input. createPartControl uses the creator function
 * when one is present; otherwise it takes the name, tooltip, image and a title callback from the
 * input and asks the input for the widget. Saving and disposal go through that input, and the
 * connection comes from the input when it provides one.
 */
package com.raldefen.realfire.ui.editor.widgeted;

import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.RfeEditorPart;
import com.raldefen.realfire.ui.editor.ConnectionProvider;

import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;

public class WidgetedEditor extends RfeEditorPart implements ConnectionProvider {

	public static final String ID = "com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor";
	
	private IEditorInput input;
	private WidgetedEditorInput winput;
	private Control widget;
	private Function<Composite, Composite> controlCreator;
	
	public WidgetedEditor() {}
	
	public WidgetedEditor(Function<Composite, Composite> controlCreator) {
		this.controlCreator = controlCreator;
	}
	
	
	@Override
	public void createPartControl(Composite parent) {

		final SubscribedPanel panel = new SubscribedPanel(parent, SWT.NONE);
		
		// A supplied creator takes precedence and leaves winput null; an input of another type
		// gets only a message panel and no widget.
		if(controlCreator == null) {
			if(!(input instanceof WidgetedEditorInput)) {
				new MessagePanel(panel, "Widgeted Editor expects Input of type WidgetedEditorInput!");
				return;
			}
			
			winput = (WidgetedEditorInput) input;
			setPartName(winput.getName());
			setTitleToolTip(winput.getToolTipText());
			setTitleImage(winput.getImage());
			// Lets the input rename the editor tab later.
			winput.setTitleCallback((title) -> setPartName(title));
			widget = winput.createWidget(panel);
		}  else {
			widget = controlCreator.apply(panel);
		}
	
	}

	@Override
	public void setFocus() {
		Utils.focusControl(widget);
	}

	@Override
	public void dispose() {
		// winput is only set when the editor was built from a WidgetedEditorInput
		if (winput != null) {
			winput.preDispose();
		}
		// preDispose runs while the widget still exists; the widget is disposed before the part
		// itself.
		Utils.disposeControl(widget);
		super.dispose();
	}
	
	@Override
	public void init(IEditorSite site, IEditorInput input) {
		this.input = input;
		super.setInput(input);
		super.setSite(site);
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		winput.save(monitor);
	}

	@Override
	public void doSaveAs() { }

	@Override
	public SalesforceConnection getConnection() {
		// Null when the input does not provide a connection.
		if(input instanceof ConnectionProvider) return ((ConnectionProvider) input).getConnection();
		return null;
	}
	
}
