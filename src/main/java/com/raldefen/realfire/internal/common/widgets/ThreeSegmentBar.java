/*
 * Draws a bar split into three adjacent labels, green, red and gray, whose widths are proportional
 * to counts passed to setSegments. The constructor lays them out in a three-column grid with
 * 1-pixel margins and no spacing, so the dark background shows as a thin frame. setStates
 * recolours the first two segments, and each mutator calls layout() so the change is applied at
 * once.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.ui.UIResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wb.swt.SWTResourceManager;

public class ThreeSegmentBar extends SubscribedPanel{
	
	private int totalWidth; //Number of pixels representing full bar
	private Label greenPart,redPart,grayPart; //Child components used to show Green, Red and Gray components of the bar
	
	private WidgetColor greenState=WidgetColor.green,redState=WidgetColor.red; //States used to colorize green and red components of the bar

	/**
	 * totalWidth is the pixel width shared out by setSegments; until that runs, the three labels
	 * share the space equally through their fill-and-grab layout data.
	 */
	public ThreeSegmentBar(Composite parent, int totalWidth) {
		super(parent);
		
		setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_DARK_SHADOW));
		
		this.totalWidth = totalWidth;	
		setLayoutData(new GridData(SWT.DEFAULT, 25));
		
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginHeight = 1;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 1;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);
		
		greenPart=new Label(this, SWT.BORDER);
		greenPart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		redPart=new Label(this, SWT.NONE);
		redPart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		grayPart=new Label(this, SWT.NONE);
		grayPart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grayPart.setBackground(SWTResourceManager.getColor(211, 211, 211));
		
		updateColors();
	}
	
	public void setStates(WidgetColor green,WidgetColor red) {
		this.greenState=green;
		this.redState=red;
		updateColors();
	}
	
	//Apply colors to the green and red bars
	private void updateColors() {
		// Colours are looked up by the hex string of each WidgetColor, so the defaults of green
		// and red apply until setStates is called.
		greenPart.setBackground(UIResources.getColor(greenState.getHex()));
		redPart.setBackground(UIResources.getColor(redState.getHex()));
		layout();
	}

	public void setSegments(int totalMax, int actualGreen, int actualRed) {
		
		// Gray takes whatever is left of totalMax after the green and red counts.
		int actualGray=totalMax-(actualGreen+actualRed);		
		// The formula reduces to actual/totalMax: with totalMax 10, green 3 and red 2, gray is 5,
		// and a totalWidth of 200 gives widths 60, 40 and 100. A zero count skips the division and
		// yields 0.
		double widthGreen=actualGreen==0?0:1-((double)(totalMax-actualGreen)/totalMax);
		double widthRed=actualRed==0?0:1-((double)(totalMax-actualRed)/totalMax);
		double widthGray=actualGray==0?0:1-((double)(totalMax-actualGray)/totalMax);
		
		// The fill-and-grab layout data from the constructor is replaced with a fixed width hint
		// and height 25. The int cast truncates, so the three widths can sum a few pixels short of
		// totalWidth.
		greenPart.setLayoutData(new GridData((int) (totalWidth * widthGreen), 25));
		redPart.setLayoutData(new GridData((int) (totalWidth * widthRed), 25));
		grayPart.setLayoutData(new GridData((int) (totalWidth * widthGray), 25));
		
		layout();

	}
	


}
