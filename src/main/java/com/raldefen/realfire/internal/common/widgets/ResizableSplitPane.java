/*
 * A SashForm that fills its grid cell and uses the shared widget background. The title constructor
 * makes a vertical split with smooth resizing.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.ui.UIResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ResizableSplitPane extends SashForm{ 
	
	private String title;

	public ResizableSplitPane(Composite parent, String title) {
		this(parent, SWT.VERTICAL | SWT.SMOOTH);
		this.title = title;
	}

	public ResizableSplitPane(Composite parent, int style) {
		super(parent, style);
		
	    setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	    setBackground(UIResources.getColorWidgetBg());
	}

	/**
	 * SWT rejects subclasses of its widgets unless checkSubclass is overridden, so this empty
	 * override is what allows this class to exist.
	 */
	@Override
	protected void checkSubclass() { }

	/**
	 * SWT requires one weight per child control; for example, applyWeights(1, 3) with two children
	 * gives them 25% and 75% of the space.
	 */
	public void applyWeights(int... weights) {

		super.setWeights(weights);
	}


}
