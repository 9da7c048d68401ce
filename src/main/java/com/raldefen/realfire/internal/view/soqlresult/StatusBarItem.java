/*
 * A status line contribution holding one right-aligned label. createControl sizes the label once,
 * from a wide blank sample text or from a character count times the font's average width, then
 * shows the last stored message. setMessage stores the escaped text, updates the label when it
 * exists, and hides or shows the item through its contribution manager; showError does the same
 * and then switches to the error colour.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.realfire.ui.UIResources;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Status line item showing a single message label.
 */
public class StatusBarItem extends ControlContribution {

	/**
	 * Number of characters allocated for the label. <code>-1</code> sizes the label to its sample text.
	 *
	 */
	private int widthChars = -1;

	private CLabel label;
	/**
	 * The parent composite of this status line.
	 */
	private Composite parentComposite = null;

	/**
	 * Holds the value of the text messages.
	 */
	private String text = ""; //$NON-NLS-1$

	// cache of the requested width for the sample text
	private int labelWidth = -1;
	private int labelHeight = -1;

	public StatusBarItem() {
		super("com.raldefen.internal.view.soqlquery.StatusContributionItem");
	}

	@Override
	public Control createControl(Composite parent) {
		parentComposite = parent;
		label = new CLabel(parentComposite, SWT.SHADOW_NONE | SWT.RIGHT);

		// With widthChars at -1 this blank sample sets the width hint, so later messages do not
		// change the label's size.
		label.setText("                                                                ");

		if (widthChars == -1) {
			Point point = label.computeSize(-1, -1);
			labelWidth = point.x;
			labelHeight = point.y;
		}
		else {
			// Measured only once; later createControl calls reuse the cached size.
			if (labelWidth < 0) {
				GC gc = new GC(parentComposite);
				gc.setFont(parentComposite.getFont());
				FontMetrics fm = gc.getFontMetrics();
				labelWidth = widthChars * fm.getAverageCharWidth();
				labelHeight = fm.getHeight();
				gc.dispose();
			}
		}

		StatusLineLayoutData data = new StatusLineLayoutData();
		data.widthHint = labelWidth;
		label.setLayoutData(data);
		label.setText(text);
		return label;
	}

	public void showError(String message) {
		setMessage(message);
		// The colour is set after setMessage because setMessage resets it to the normal text
		// colour.
		label.setForeground(UIResources.getColorErrorFg());

	}

	public void setMessage(String message) {
		// A null message fails the assertion; an empty one hides the item.
		Assert.isNotNull(message);
		label.setForeground(UIResources.getColorTextFg());
		text = LegacyActionTools.escapeMnemonics(message);
		// The text is kept when the label is missing or disposed, and createControl shows it once
		// the label is built.
		if ((label != null) && !label.isDisposed()) {
			label.setText(text);
		}
		if (text.length() == 0) {
			if (isVisible()) {
				setVisible(false);
				IContributionManager parent = getParent();
				if (parent != null) {
					parent.update(true);
				}
			}
		}
		else {
			// With the default width the manager is updated for every non-empty message, not only
			// when the item becomes visible.
			if ((!isVisible()) || (widthChars == -1)) {
				setVisible(true);
				IContributionManager parent = getParent();
				if (parent != null) {
					parent.update(true);
				}
			}
		}
	}

}
