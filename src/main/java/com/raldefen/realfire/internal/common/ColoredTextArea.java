/*
 * A styled text widget that builds up colored lines. Each append puts its text on a new line (with
 * no newline before the very first text) and records a StyleRange for the added span. It then
 * rewrites the whole text, reapplies every stored range, and moves the caret to the end. clearText
 * empties the text and the stored ranges together, so offsets stay in step with the content.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

public class ColoredTextArea extends StyledText {
	private List<StyleRange> styleRanges = new ArrayList<>();

	public ColoredTextArea(Composite parent, int style) {
		super(parent, style);
		setLayoutData(Utils.fillGridData());
		setBackground(UIResources.getColorWidgetBg());
		setFont(Utils.getEditorFont());
	}

	public ColoredTextArea appendRed(String text) {
		return append2(text, UIResources.getColorRed());
	}

	public ColoredTextArea appendDarkBlue(String text) {
		return append2(text, UIResources.getColorDarkBlue());
	}

	public ColoredTextArea appendDarkGreen(String text) {
		return append2(text, UIResources.getColorDarkGreen());
	}

	public ColoredTextArea appendDarkYellow(String text) {
		return append2(text, UIResources.getColorDarkYellow());
	}

	public ColoredTextArea appendBlack(String text) {
		return append2(text, UIResources.getColorBlackFg());
	}

	/**
	 * An empty override, so no subclass check runs for this widget.
	 */
	protected void checkSubclass() {
	}

	public ColoredTextArea append2(String text, Color color) {
		// Returns without doing anything once the widget is disposed, so appends that arrive late
		// have no effect.
		if (isDisposed())
			return this;

		// Example: with text "ab", appending "cd" gives a range with start 2 and length 3,
		// covering "\ncd". The leading newline is colored too.
		String append = (Dtils.isBlank(getText()) ? text : "\n" + text);
		int start = getText().length();

		StyleRange styleRange = new StyleRange();
		styleRange.start = start;
		styleRange.length = append.length();
		styleRange.foreground = color;

		styleRanges.add(styleRange);

		setText(getText() + Dtils.emptyIfNull(append));
		// Every stored range is applied again because setText on a StyledText clears the existing
		// styling.
		setStyleRanges(styleRanges.toArray(new StyleRange[styleRanges.size()]));
		moveCaretToEnd();
		return this;
	}

	public void clearText() {
		// The ranges are cleared as well; otherwise old offsets would be applied to the new text.
		setText("");
		styleRanges.clear();
	}

	public void moveCaretToEnd() {
		setSelection(getText().length(), getText().length());
	}

	public void moveCaretToStart() {
		setSelection(0, 0);
	}

}
