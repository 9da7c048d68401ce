/*
 * Wraps a TextMateViewer and an optional Wrap Text checkbox in an inner panel. Word wrap is fixed
 * when the viewer is created. Toggling it therefore disposes everything in the panel and rebuilds,
 * carrying over the text, the language and the modify listeners kept in fields. The text field
 * holds the last content handed to or saved from the viewer, not live edits.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import java.util.ArrayList;
import java.util.List;

public class TextViewerWidget extends SubscribedPanel {
		
	private String 					text;
	/**
	 * Package-visible so WrapTextListener can update the checkbox after a toggle.
	 */
	Button 							wrapButton;
	boolean							wrapText;
	private TextMateViewer 			viewer;
	private boolean					refreshOnCreate;
	private SubscribedPanel 		container;
	private boolean 				readOnly;
	private boolean 				showScrollbars;
	private EditorLanguage 			options;
	/**
	 * Kept so that listeners survive each rebuild of the viewer.
	 */
	private final List<ModifyListener> modifyListeners = new ArrayList<>();
	
	public TextViewerWidget(Composite panel) {
		// Defaults: no wrap, editable, scrollbars on, no language, checkbox shown.
		this(panel, false, false, true, null, true);	
	}

	public TextViewerWidget(Composite panel, boolean wrapText, boolean readOnly, boolean showScrollbars, EditorLanguage options) {
		this(panel, wrapText, readOnly, showScrollbars, options, true);	
	}
	
	public TextViewerWidget(Composite panel, boolean wrapText, boolean readOnly, boolean showScrollbars, EditorLanguage options, boolean enableWrap) {
		super(panel,SWT.NONE);
		this.wrapText = wrapText;
		this.readOnly = readOnly;
		this.showScrollbars = showScrollbars;
		this.options = options;
		// All controls live in this inner panel, so a rebuild can dispose them without touching
		// this widget.
		this.container = new SubscribedPanel(this);
		build(container, enableWrap);
	}
	
	private void build(Composite panel, boolean enableWrap) {
		
		// Removes the previous viewer and checkbox before they are created again.
		Utils.disposeChildren(panel);
		viewer = new TextMateViewer(panel, readOnly, wrapText, options);
		viewer.setControlLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// Attaches again the listeners registered before a rebuild.
		for (ModifyListener listener : modifyListeners) {
			viewer.addModifyListener(listener);
		}
			
		// Restores the saved text, which is still null on the first build.
		viewer.setTextForLanguage(options, text);
		

		if(enableWrap) {
			wrapButton = new Button(panel, SWT.CHECK);
		    wrapButton.setText("Wrap Text");
		    wrapButton.setSelection(wrapText);
		    wrapButton.addSelectionListener(new WrapTextListener(this));
		}
	    
	    if(refreshOnCreate) {
	    	viewer.markInvalid();
	    }
	    
	    // Lays out all descendants as well, so the new viewer takes the full space.
	    panel.layout(true, true);
	}
	
	protected void toggleWrap() {
		wrapText = !wrapText;
		
		// the viewer is rebuilt with the new wrap setting, keeping the current text
		text = viewer.getContent(); 
		// Passes true, so the checkbox is created again along with the viewer.
		build(container, true);
		
	}
	
	@Override
	protected void checkSubclass () {
	}

	public void setText(String text) {
		// Sets the text with no language, replacing any language set earlier.
		setContent(null, text);
	}
	
	public TextViewerWidget setContent(EditorLanguage options, String message) {
		// Stored so that a later wrap toggle rebuilds with the same language.
		this.options = options;
		this.text = message;
		viewer.setTextForLanguage(options, message);
		return this;
	}
	
	public String getText() {
		// Reads live from the viewer, so unlike the text field it includes unsaved edits.
		return viewer.getContent();
	}
	
	public void addModifyListener(ModifyListener listener) {
		// Stored as well as attached, so the listener is added again after each rebuild.
		modifyListeners.add(listener);
		viewer.addModifyListener(listener);
	}

	
	
	@Override
	public void setBackground(Color color) {
		// the color is not applied; the viewer keeps its own colors
		if(viewer != null) {
			viewer.getControl();
		}
	}
}
